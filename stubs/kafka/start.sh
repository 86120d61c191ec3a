#!/usr/bin/env bash
# Starts the real Kafka broker (org.apache.kafka:kafka_2.13 from Maven Central), one node in KRaft mode
# on 127.0.0.1:9092, data and log under .run/kafka. Formats the storage once. Usage: stubs/kafka/start.sh
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=$(cd "$here/../.." && pwd)/.run/kafka
mkdir -p "$run"
[ -s "$run/cp.txt" ] || mvn -q -B -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$run/cp.txt"
cat > "$run/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$run/data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
auto.create.topics.enable=true
PROPS
printf 'log4j.rootLogger=WARN, f\nlog4j.appender.f=org.apache.log4j.FileAppender\nlog4j.appender.f.File=%s/kafka.log\nlog4j.appender.f.layout=org.apache.log4j.PatternLayout\nlog4j.appender.f.layout.ConversionPattern=%%d %%p %%c - %%m%%n\n' "$run" > "$run/log4j.properties"
java_opts=(-Xmx512m -Dlog4j.configuration="file:$run/log4j.properties" -cp "$(cat "$run/cp.txt")")
[ -f "$run/data/meta.properties" ] || java "${java_opts[@]}" kafka.tools.StorageTool format -t "$(java "${java_opts[@]}" kafka.tools.StorageTool random-uuid)" -c "$run/server.properties" > "$run/format.log"
nohup java "${java_opts[@]}" kafka.Kafka "$run/server.properties" > "$run/stdout.log" 2>&1 &
echo $! > "$run/pid"
