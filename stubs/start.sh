#!/usr/bin/env bash
# Brings up on 127.0.0.1 every server that the demo tenant of application.yml names: Debian's
# redis-server (6379) and PostgreSQL (5432), with the tenant's role and database, and the Java
# stand-ins of this folder for OpenSearch (9200), MongoDB (27017) and NebulaGraph (9669).
# A server that already answers is left as it is, so it can be run twice.
# Usage: stubs/start.sh          start, and wait until every port answers
#        stubs/start.sh stop     stop what an earlier start started
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
yml="$here/../src/main/resources/application.yml"
run="$here/target/run"

# conf SECTION KEY: the demo tenant's value of KEY in SECTION of application.yml
conf() {
  awk -v s="    $1:" -v k="      $2: " '$0 == s {f = 1; next} f && /^ {0,4}[^ ]/ {f = 0}
       f && index($0, k) == 1 {print substr($0, length(k) + 1); exit}' "$yml"
}
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() {
  for _ in $(seq 1 180); do answers "$1" && return 0; sleep 1; done
  echo "start.sh: nothing answers on port $1 (logs in $run)" >&2; exit 1
}

if [ "${1:-}" = stop ]; then
  for f in "$run"/*.pid; do [ -f "$f" ] && { kill "$(cat "$f")" 2>/dev/null || true; rm -f "$f"; }; done
  [ -f "$run/redis.started" ] && { redis-cli -p 6379 shutdown nosave >/dev/null 2>&1 || true; rm -f "$run/redis.started"; }
  [ -f "$run/postgres.started" ] && { pg_ctlcluster "$(cat "$run/postgres.started")" main stop || true; rm -f "$run/postgres.started"; }
  exit 0
fi
mkdir -p "$run"

# Redis and PostgreSQL: the real Debian servers.
if ! command -v redis-server >/dev/null || ! ls /etc/postgresql/*/main >/dev/null 2>&1; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server postgresql >/dev/null
fi
if ! answers 6379; then
  redis-server --daemonize yes --bind 127.0.0.1 --port 6379 >/dev/null && touch "$run/redis.started"
fi
if ! answers 5432; then
  pg=$(ls /etc/postgresql | sort -V | tail -1)
  pg_ctlcluster "$pg" main start && echo "$pg" > "$run/postgres.started"
fi
wait_for 6379
wait_for 5432
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -v user="$(conf postgres username)" \
  -v password="$(conf postgres password)" -v database="$(conf postgres database)" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'user', :'password')
  WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = :'user') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'database', :'user')
  WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = :'database') \gexec
SQL

# The Java stand-ins, built from this folder's own Maven project.
mvn -B -q -f "$here/pom.xml" package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
cp="$here/target/classes:$(cat "$here/target/classpath.txt")"
# start_java CLASS PORT ARGS...: starts the stand-in in the background unless PORT answers already
start_java() {
  local name=$1 port=$2; shift 2
  answers "$port" && return 0
  nohup java -cp "$cp" "stubs.$name" "$@" > "$run/$name.log" 2>&1 &
  echo $! > "$run/$name.pid"
}
start_java OpenSearchStub 9200 127.0.0.1 9200 9300
start_java MongoStub 27017 127.0.0.1 27017 "$(conf mongodb username)" "$(conf mongodb password)"
start_java NebulaStub 9669 127.0.0.1 9669 "$(conf nebula username)" "$(conf nebula password)" "$(conf nebula space-name)"
for port in 9200 27017 9669; do wait_for "$port"; done
echo "start.sh: Redis, PostgreSQL, OpenSearch, MongoDB and NebulaGraph answer on 127.0.0.1"
