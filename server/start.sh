#!/usr/bin/env bash
# Starts the app's Parse Server (config.json) on 127.0.0.1:1337 over Debian's PostgreSQL, in the background.
# Does nothing if the server already answers; it keeps running after this script ends.
set -euo pipefail
cd "$(dirname "$0")"
health=http://127.0.0.1:1337/parse/health
curl -fs $health >/dev/null && exit 0
SUDO=sudo AS_PG="sudo -u postgres"
[ "$(id -u)" = 0 ] && SUDO= AS_PG="runuser -u postgres --"
command -v pg_ctlcluster >/dev/null || { $SUDO apt-get update -qq && $SUDO apt-get install -y -qq postgresql >/dev/null; }
$SUDO service postgresql start >/dev/null
pg() { (cd / && $AS_PG psql -qtAc "$1"); }
[ "$(pg "select 1 from pg_roles where rolname='codrive'")" = 1 ] || pg "create role codrive login password 'codrive'"
[ "$(pg "select 1 from pg_database where datname='codrive'")" = 1 ] || pg "create database codrive owner codrive"
[ -d node_modules ] || npm ci --no-audit --no-fund
setsid nohup node_modules/.bin/parse-server config.json >parse-server.log 2>&1 </dev/null &
for _ in $(seq 90); do
  curl -fs $health >/dev/null && exit 0
  sleep 1
done
tail -n 20 parse-server.log >&2
exit 1
