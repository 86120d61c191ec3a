#!/bin/bash
# Stand-in for the xxl-job admin's "run once": posts a trigger to the executor's POST /run (served by the
# XxlJobSpringExecutor stand-in in stubs/api) and prints the ReturnT it answers.
# usage: trigger.sh HANDLER [PARAM] [INDEX TOTAL]
#   port from XXL_JOB_PORT (default 9999); access token from XXL_JOB_ACCESS_TOKEN if the executor has one;
#   triggerLastTime from XXL_JOB_TRIGGER_TIME (ms; default 0, which the handlers read as "now").
set -euo pipefail
if [ $# -lt 1 ]; then
    echo "usage: $0 HANDLER [PARAM] [INDEX TOTAL]" >&2
    exit 2
fi
handler=$1
param=${2:-}
index=${3:-0}
total=${4:-1}
port=${XXL_JOB_PORT:-9999}
time=${XXL_JOB_TRIGGER_TIME:-0}
json_str() { local s=${1//\\/\\\\}; s=${s//\"/\\\"}; printf '"%s"' "$s"; }
body=$(printf '{"executorHandler":%s,"executorParams":%s,"broadcastIndex":%d,"broadcastTotal":%d,"triggerLastTime":%d}' \
    "$(json_str "$handler")" "$(json_str "$param")" "$index" "$total" "$time")
curl -sS -X POST -H 'Content-Type: application/json' \
    ${XXL_JOB_ACCESS_TOKEN:+-H "XXL-JOB-ACCESS-TOKEN: $XXL_JOB_ACCESS_TOKEN"} \
    --data "$body" "http://127.0.0.1:$port/run"
echo
