# Stub tooling, not part of the service: where stubs/start.sh and stubs/mqadmin keep RocketMQ's jars, settings, logs and store.
STUB_HOME="${RFN_STUB_HOME:-/tmp/rfn-stubs}"
export ROCKETMQ_HOME="$STUB_HOME/rocketmq"
NAMESRV=127.0.0.1:9876
