#!/usr/bin/env bash
# Stub tooling, not part of the service: starts what the RFN service needs on this machine, in the background:
# Redis (Debian's redis-server) on localhost:6379, and the real RocketMQ 4.9.7 name server (127.0.0.1:9876)
# and broker (127.0.0.1:10911) from Maven Central; then creates the topic ws_node.
set -eu
here="$(cd "$(dirname "$0")" && pwd)"
. "$here/env.sh"

command -v redis-server >/dev/null || { apt-get update -qq && apt-get install -y -qq redis-server; }
redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes --dir /tmp

mkdir -p "$ROCKETMQ_HOME/conf" "$ROCKETMQ_HOME/logs" "$ROCKETMQ_HOME/store"
[ -d "$ROCKETMQ_HOME/lib" ] || mvn -B -q -f "$here/pom.xml" dependency:copy-dependencies -DoutputDirectory="$ROCKETMQ_HOME/lib"
for name in namesrv broker tools; do
    cat > "$ROCKETMQ_HOME/conf/logback_$name.xml" <<XML
<configuration>
    <appender name="FILE" class="ch.qos.logback.core.FileAppender">
        <file>$ROCKETMQ_HOME/logs/$name.log</file>
        <encoder><pattern>%d %-5level [%logger] %msg%n</pattern></encoder>
    </appender>
    <root level="INFO"><appender-ref ref="FILE"/></root>
</configuration>
XML
done
cat > "$ROCKETMQ_HOME/conf/broker.conf" <<CONF
brokerClusterName=DefaultCluster
brokerName=broker-a
brokerId=0
brokerIP1=127.0.0.1
namesrvAddr=$NAMESRV
autoCreateTopicEnable=true
storePathRootDir=$ROCKETMQ_HOME/store
storePathCommitLog=$ROCKETMQ_HOME/store/commitlog
mappedFileSizeCommitLog=67108864
mappedFileSizeConsumeQueue=300000
CONF

run() {  # $1 name, $2 port, rest: java arguments
    local name=$1 port=$2; shift 2
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then echo "$name already up on $port"; return; fi
    nohup java -Xmx512m -Drocketmq.home.dir="$ROCKETMQ_HOME" -cp "$ROCKETMQ_HOME/lib/*" "$@" \
        > "$ROCKETMQ_HOME/logs/$name.out" 2>&1 &
    for _ in $(seq 60); do
        (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && { echo "$name up on $port"; return; }
        sleep 1
    done
    echo "$name did not start, see $ROCKETMQ_HOME/logs/$name.out" >&2; exit 1
}
run namesrv 9876 org.apache.rocketmq.namesrv.NamesrvStartup
run broker 10911 --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED \
    --add-opens java.base/sun.nio.ch=ALL-UNNAMED \
    org.apache.rocketmq.broker.BrokerStartup -n "$NAMESRV" -c "$ROCKETMQ_HOME/conf/broker.conf"
sleep 3
"$here/mqadmin" updateTopic -n "$NAMESRV" -c DefaultCluster -t ws_node
