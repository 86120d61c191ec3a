#!/usr/bin/env bash
# The one entry point of the monitoring back end: ./run.sh test | servers | metric | monitor | stop
#   test     installs and starts what the tests need, builds every module and runs all tests
#   servers  starts (where not running yet) MariaDB, Redis, Kafka and the stand-ins, and loads the schemas
#   metric   builds where needed, runs `servers`, then starts 001_metric in the foreground
#   monitor  the same for 002_monitor
#   stop     stops everything `servers` started
# Run-time files (data, logs, pids) live under .run/, which git ignores.
set -euo pipefail
cd "$(dirname "$0")"
root=$(pwd)
run=$root/.run
mkdir -p "$run"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_port() {
    for _ in $(seq 1 "${2:-90}"); do up "$1" && return 0; sleep 1; done
    echo "nothing answers on port $1" >&2; return 1
}
need() { # need COMMAND DEBIAN-PACKAGE
    command -v "$1" >/dev/null && return 0
    [ -f "$run/apt-updated" ] || { apt-get update -qq; touch "$run/apt-updated"; }
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "$2" >/dev/null
}
sql() { mariadb --socket="$run/mysql.sock" -uroot "$@"; }

start_mariadb() {
    need mariadbd mariadb-server
    if ! up 3306; then
        [ -d "$run/mysql/mysql" ] || mariadb-install-db --user=root --datadir="$run/mysql" >"$run/mysql-install.log" 2>&1
        nohup mariadbd --user=root --datadir="$run/mysql" --bind-address=127.0.0.1 --port=3306 \
            --socket="$run/mysql.sock" --pid-file="$run/mysql.pid" >"$run/mysql.log" 2>&1 &
        wait_port 3306
    fi
    sql -e "CREATE DATABASE IF NOT EXISTS cw DEFAULT CHARSET utf8mb4; CREATE DATABASE IF NOT EXISTS xxl_job DEFAULT CHARSET utf8mb4;
            CREATE USER IF NOT EXISTS 'aops'@'%' IDENTIFIED BY 'aops'; CREATE USER IF NOT EXISTS 'aops'@'localhost' IDENTIFIED BY 'aops';
            GRANT ALL ON cw.* TO 'aops'@'%'; GRANT ALL ON xxl_job.* TO 'aops'@'%';
            GRANT ALL ON cw.* TO 'aops'@'localhost'; GRANT ALL ON xxl_job.* TO 'aops'@'localhost';"
    for f in 001_metric/src/main/resources/db/schema.sql 002_monitor/src/main/resources/db/schema.sql; do
        [ -f "$f" ] && sql cw < "$f"
    done
    [ -f stubs/xxl-job/schema.sql ] && sql xxl_job < stubs/xxl-job/schema.sql
    return 0
}

start_redis() {
    need redis-server redis-server
    up 6379 && return 0
    mkdir -p "$run/redis"
    redis-server --bind 127.0.0.1 --port 6379 --dir "$run/redis" --daemonize yes \
        --pidfile "$run/redis.pid" --logfile "$run/redis.log" >/dev/null
    wait_port 6379
}

start_kafka() {
    up 9092 || { stubs/kafka/start.sh; wait_port 9092; }
}

# Dubbo on Java 17 needs these to carry exceptions across
opens=(--add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.math=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED)

# stand-ins: built by `mvn install` (built here first where missing)
stand_in() { # stand_in NAME PORT MAIN-CLASS ARGS...
    local name=$1 port=$2 main=$3; shift 3
    up "$port" && return 0
    [ -d "stubs/$name/target/lib" ] || mvn -B -q -DskipTests install -pl "stubs/$name" -am
    nohup java "${opens[@]}" -cp "stubs/$name/target/classes:stubs/$name/target/lib/*" "$main" "$@" >"$run/$name.log" 2>&1 &
    echo $! >"$run/$name.pid"
    wait_port "$port"
}

servers() {
    start_mariadb
    start_redis
    start_kafka
    stand_in clickhouse 8123 com.ixnodor.aops.stubs.clickhouse.ClickHouseStandIn 8123 \
        001_metric/src/main/resources/db/clickhouse.sql 002_monitor/src/main/resources/db/clickhouse.sql
    stand_in grpc 50051 com.ixnodor.aops.stubs.grpc.GrpcStubServer 50051 50052 http://127.0.0.1:8123
    wait_port 50052
    # the providers' HTTP port opens only once every Dubbo interface is exported
    stand_in providers 8090 com.ixnodor.aops.stubs.providers.ProvidersMain stubs/providers/seed.json
}

service() { # service MODULE JAR-NAME
    ls "$1"/target/"$2"-*.jar >/dev/null 2>&1 || mvn -B -q -DskipTests install
    servers
    exec java "${opens[@]}" -Ddubbo.resolve.file=stubs/providers/dubbo-resolve.properties -jar "$1"/target/"$2"-1.0.0-SNAPSHOT.jar
}

case "${1:-}" in
    test)
        mvn -B -q -DskipTests install -pl stubs/clickhouse,stubs/grpc,stubs/providers -am
        servers
        mvn -B install
        ;;
    servers)
        servers
        ;;
    metric)
        service 001_metric aops-metric
        ;;
    monitor)
        service 002_monitor aops-monitor
        ;;
    stop)
        for p in "$run"/kafka/pid "$run"/*.pid; do [ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null || true; done
        ;;
    *)
        echo "usage: ./run.sh test|servers|metric|monitor|stop" >&2; exit 2
        ;;
esac
