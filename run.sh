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
    [ -f 001_metric/src/main/resources/db/xxl_job.sql ] && sql xxl_job < 001_metric/src/main/resources/db/xxl_job.sql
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

servers() {
    start_mariadb
    start_redis
    start_kafka
}

build() { mvn -B -q -DskipTests install; }

case "${1:-}" in
    test)
        servers
        mvn -B install
        ;;
    servers)
        servers
        ;;
    stop)
        for p in "$run"/kafka/pid "$run"/*.pid; do [ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null || true; done
        ;;
    *)
        echo "usage: ./run.sh test|servers|metric|monitor|stop" >&2; exit 2
        ;;
esac
