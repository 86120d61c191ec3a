/*
 * Builds the Redis access layer. A Lettuce connection factory is created for the topology named by
 * redisClusterType and uses a pooled client configuration. On top of it sit a RedisTemplate that
 * serializes everything as strings, with views for each data structure, and a cache manager that
 * stores JSON values for one hour. A pub/sub container routes every configured channel to one
 * MessageListener. The factory bean is field-injected back into this class and shared by the
 * template and the cache manager.
 */
package com.ixnodor.aops.metric.configuration;

import com.ixnodor.aops.metric.util.RedisUtil;
import com.google.common.collect.Lists;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.listener.Topic;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Slf4j
@Configuration
@EnableCaching
public class RedisConfiguration extends CachingConfigurerSupport {

    /**
     * A comma-separated host:port list; how each entry is read depends on the redisClusterType
     * branch in lettuceConnectionFactory.
     */
    @Value("${redisServers}")
    private String redisServers;

    @Value("${redisPassword}")
    private String password;

    /**
     * Matched case-sensitively against Cluster, Sentinel and Master-Slave; any other value takes
     * the single-node default branch.
     */
    @Value("${redisClusterType}")
    private String redisClusterType;

    @Value("${redisMastername:redisMaster}")
    private String redisMastername;

    @Value("${spring.redis.cluster.max-redirects:3}")
    private int redirects;

    @Value("${spring.redis.timeout:3000}")
    private long timeOut;

    /**
     * The pool keys below feed getRedisConfig; maxWait is used there both as the borrow wait and
     * as the evictor shutdown timeout.
     */
    @Value("${spring.redis.lecture.pool.max-idle:8}")
    private int maxIdle;

    @Value("${spring.redis.lecture.pool.max-active:20}")
    private int maxActive;

    @Value("${spring.redis.lecture.pool.max-wait:3000}")
    private long maxWait;

    @Value("${spring.redis.lecture.pool.min-idle:0}")
    private int minIdle;

    /**
     * A comma-separated list of channel names; channelTopicList turns each name into one
     * ChannelTopic.
     */
    @Value("${spring.redis.sub.channelTopics:cmdbMessageChannel}")
    private String channelTopics;

    /**
     * This is the bean produced by lettuceConnectionFactory below; redisTemplate and cacheManager
     * read it from this field rather than taking it as a parameter.
     */
    @Autowired
    private LettuceConnectionFactory lettuceConnectionFactory;

    @Autowired
    private RedisUtil redisUtil;

    @Bean
    public RedisTemplate<String, Object> redisTemplate() {
        // All four serializers are StringRedisSerializer, so despite the Object value type, values
        // written through this template must be Strings, and a non-String value fails when it is
        // serialized.
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        // 配置连接工厂
        template.setConnectionFactory(lettuceConnectionFactory);
        // value 使用StringRedisSerializer来序列化和反序列化
        StringRedisSerializer stringRedisSerializer = new StringRedisSerializer();
        template.setValueSerializer(stringRedisSerializer);
        // 使用StringRedisSerializer来序列化和反序列化redis的key值
        template.setKeySerializer(stringRedisSerializer);
        // Hash的key也采用StringRedisSerializer的序列化方式
        template.setHashKeySerializer(stringRedisSerializer);
        template.setHashValueSerializer(stringRedisSerializer);
        template.afterPropertiesSet();
        return template;
    }

    /**
     * Each operations bean is a view of the same template, so it shares the String serializers;
     * consumers can inject the view for the structure they need.
     */
    @Bean
    public HashOperations<String, String, Object> hashOperations(RedisTemplate<String, Object> redisTemplate) {
        return redisTemplate.opsForHash();
    }

    @Bean
    public ValueOperations<String, Object> valueOperations(RedisTemplate<String, Object> redisTemplate) {
        return redisTemplate.opsForValue();
    }

    @Bean
    public ListOperations<String, Object> listOperations(RedisTemplate<String, Object> redisTemplate) {
        return redisTemplate.opsForList();
    }

    @Bean
    public SetOperations<String, Object> setOperations(RedisTemplate<String, Object> redisTemplate) {
        return redisTemplate.opsForSet();
    }

    @Bean
    public ZSetOperations<String, Object> zSetOperations(RedisTemplate<String, Object> redisTemplate) {
        return redisTemplate.opsForZSet();
    }

    @Bean
    public CacheManager cacheManager() {
        // Entries expire 3600 seconds (one hour) after being written. Keys are plain strings,
        // while values go through GenericJackson2JsonRedisSerializer as JSON with embedded type
        // information, unlike the plain String values of redisTemplate.
        RedisCacheConfiguration redisCacheConfiguration = RedisCacheConfiguration.defaultCacheConfig()
                .entryTtl(Duration.ofSeconds(3600)) //缓存过期时间
                .serializeKeysWith(RedisSerializationContext.SerializationPair.fromSerializer(new StringRedisSerializer()))
                .serializeValuesWith(RedisSerializationContext.SerializationPair.fromSerializer(new GenericJackson2JsonRedisSerializer()));
        // The non-locking writer sends commands without a cache-level lock, so concurrent writes
        // to the same cache key are not ordered against each other.
        RedisCacheManager redisCacheManager = RedisCacheManager.builder(RedisCacheWriter.nonLockingRedisCacheWriter(lettuceConnectionFactory))
                .cacheDefaults(redisCacheConfiguration).build();
        return redisCacheManager;
    }

    @Bean
    public LettuceClientConfiguration getRedisConfig() {
        // With the defaults, the pool holds up to 20 connections, and a caller that finds none
        // free blocks for up to 3000 ms before the borrow fails.
        GenericObjectPoolConfig genericObjectPoolConfig = new GenericObjectPoolConfig();
        genericObjectPoolConfig.setMaxIdle(maxIdle);//连接池中的最大空闲连接
        genericObjectPoolConfig.setMaxTotal(maxActive);//连接池最大连接数（使用负值表示没有限制）
        genericObjectPoolConfig.setMinIdle(minIdle);//连接池中的最小空闲连接
        genericObjectPoolConfig.setMaxWaitMillis(maxWait);//连接池最大阻塞等待时间(使用负值表示没有限制)
        genericObjectPoolConfig.setEvictorShutdownTimeoutMillis(maxWait);//关闭超时
        // commandTimeout applies timeOut (3000 ms by default) to each individual Redis command,
        // separately from the pool's borrow wait.
        LettuceClientConfiguration lettuceClientConfiguration = LettucePoolingClientConfiguration.builder().
                poolConfig(genericObjectPoolConfig).commandTimeout(Duration.ofMillis(timeOut)).build();
        return lettuceClientConfiguration;
    }

    @Bean
    public LettuceConnectionFactory lettuceConnectionFactory(LettuceClientConfiguration lettuceClientConfiguration) {

        // Switching on a null redisClusterType would throw, but the placeholder has no default, so
        // the property must resolve at startup anyway.
        switch (redisClusterType) {
            case "Cluster": {
                // RedisClusterConfiguration parses the comma-separated node list and the redirect
                // limit from this property source; the password is also set directly on the
                // configuration after it is built.
                Map<String, Object> source = new HashMap<>();
                source.put("spring.redis.cluster.nodes", redisServers);
                source.put("spring.redis.cluster.timeout", timeOut);
                source.put("spring.redis.cluster.max-redirects", redirects);
                source.put("spring.redis.cluster.password", password);
                RedisClusterConfiguration redisClusterConfiguration = new RedisClusterConfiguration(new MapPropertySource("RedisClusterConfiguration", source));
                redisClusterConfiguration.setPassword(password);
                return new LettuceConnectionFactory(redisClusterConfiguration, lettuceClientConfiguration);
            }
            case "Sentinel": {
                // The first entry is skipped, and sentinels are built from entries 1 onward. For
                // example, "a:6379,b:26379,c:26379" yields sentinels b and c. With a single entry
                // no sentinel is set, and every entry after the first must have the form host:port
                // or parsing throws at startup.
                String[] hostAndPorts = redisServers.split(",");
                RedisSentinelConfiguration redisSentinelConfiguration = new RedisSentinelConfiguration();
                redisSentinelConfiguration.setMaster(redisMastername);
                if (hostAndPorts.length > 1) {
                    List<RedisNode> sentinelNode = new ArrayList<>();
                    for (int i = 1; i < hostAndPorts.length; i++) {
                        String[] hostAndPort = hostAndPorts[i].split(":");
                        sentinelNode.add(new RedisNode(hostAndPort[0], Integer.parseInt(hostAndPort[1])));
                    }
                    redisSentinelConfiguration.setSentinels(sentinelNode);
                }

                // Every branch except Cluster hard-codes database 0.
                redisSentinelConfiguration.setDatabase(0);
                redisSentinelConfiguration.setPassword(password);
                return new LettuceConnectionFactory(redisSentinelConfiguration, lettuceClientConfiguration);
            }
            // Only the first host:port entry is used, as a plain single-node connection; for
            // example, "m:6379,s:6380" connects to m:6379 and ignores s.
            case "Master-Slave": {
                RedisStandaloneConfiguration redisStandaloneMasterConfiguration = new RedisStandaloneConfiguration();
                redisStandaloneMasterConfiguration.setDatabase(0);
                String[] hostAndPortss = redisServers.split(",");
                String[] masterHostAndPort = hostAndPortss[0].split(":");
                redisStandaloneMasterConfiguration.setHostName(masterHostAndPort[0]);
                redisStandaloneMasterConfiguration.setPassword(password);
                redisStandaloneMasterConfiguration.setPort(Integer.parseInt(masterHostAndPort[1]));
                return new LettuceConnectionFactory(redisStandaloneMasterConfiguration, lettuceClientConfiguration);
            }
            // redisServers must be exactly one host:port, so "h:6379" gives host h and port 6379.
            // A value without a colon throws ArrayIndexOutOfBoundsException when the factory is
            // created.
            default: {
                RedisStandaloneConfiguration redisStandaloneConfiguration = new RedisStandaloneConfiguration();
                redisStandaloneConfiguration.setDatabase(0);
                redisStandaloneConfiguration.setHostName(redisServers.split(":")[0]);
                redisStandaloneConfiguration.setPassword(password);
                redisStandaloneConfiguration.setPort(Integer.parseInt(redisServers.split(":")[1]));
                return new LettuceConnectionFactory(redisStandaloneConfiguration, lettuceClientConfiguration);
            }
        }
    }

    /**
     * 注册RedisMessageListenerContainer到Spring容器中
     *
     * @param cmdbListener
     * @return
     */
    @Bean
    public RedisMessageListenerContainer redisMessageListenerContainer(RedisConnectionFactory redisConnectionFactory,
                                                                       MessageListener cmdbListener,
                                                                       List<ChannelTopic> channelTopicList) {
        // 1.创建 redisMessageListenerContainer对象
        RedisMessageListenerContainer redisMessageListenerContainer =
                new RedisMessageListenerContainer();
        // The container is bound to whichever RedisConnectionFactory bean the context injects
        // here, not to the field used by the template.
        redisMessageListenerContainer.
                setConnectionFactory(redisConnectionFactory);

        // 2.配置redisMessageListenerContainer对象
        Map<MessageListener, Collection<? extends Topic>> listenerMap =
                Collections.singletonMap(cmdbListener, channelTopicList);
        // A single listener receives messages from every channel in channelTopicList; because the
        // map is an immutable singleton, a second listener needs a different map.
        redisMessageListenerContainer.setMessageListeners(listenerMap);

        return redisMessageListenerContainer;
    }

    /**
     * 配置发布、订阅的channel
     *
     * @return
     */
    @Bean
    public List<ChannelTopic> channelTopicList() {
        // split(",") does not trim, so "a, b" produces a channel named " b"; the default value
        // produces the single channel cmdbMessageChannel.
        String[] channels = channelTopics.split(",");
        List<ChannelTopic> channelTopicList = Lists.newArrayList();
        for (String channel : channels) {
            ChannelTopic channelTopic = new ChannelTopic(channel);
            channelTopicList.add(channelTopic);
        }

        return channelTopicList;

    }
}
