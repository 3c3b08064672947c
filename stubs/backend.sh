#!/usr/bin/env bash
# Local stand-in backend for Velrotra: starts a throwaway PostgreSQL 15 cluster loaded with
# supabase/schema.sql and the Supabase/Cloudinary stand-in server (stubs/supabase/server.js) on
# loopback. Not the real Supabase service.
#   stubs/backend.sh start   -> prints the base URL (http://127.0.0.1:$PORT)
#   stubs/backend.sh stop    -> stops both and deletes the throwaway cluster
#   stubs/backend.sh run CMD -> start, run CMD, stop; exits with CMD's status
# Env: PORT (54321), PGPORT (54322), PGDATA_DIR (/tmp/velrotra-pg-$PORT), plus the server's own
# settings (JWT_SECRET, ANON_KEY, JWT_EXPIRY, UPLOAD_DIR, LIVEKIT_URL, ...), passed through.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$HERE/.." && pwd)"
export PORT="${PORT:-54321}"
PGPORT="${PGPORT:-54322}"
DIR="${PGDATA_DIR:-/tmp/velrotra-pg-$PORT}"
PGBIN="${PGBIN:-/usr/lib/postgresql/15/bin}"
DB=velrotra

as_pg() { # run a PostgreSQL binary as the non-root postgres user when we are root
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

stop() {
  if [ -f "$DIR/server.pid" ]; then
    local pid; pid="$(cat "$DIR/server.pid")"
    if kill -0 "$pid" 2>/dev/null; then
      kill "$pid" 2>/dev/null || true
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
      kill -9 "$pid" 2>/dev/null || true
    fi
  fi
  if [ -f "$DIR/pg/postmaster.pid" ]; then
    as_pg "$PGBIN/pg_ctl" -D "$DIR/pg" -m fast -w stop >/dev/null 2>&1 || true
  fi
  rm -rf "$DIR"
}

start() {
  stop
  if [ ! -x "$PGBIN/initdb" ]; then
    if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
      echo "installing postgresql-15 ..." >&2
      (apt-get install -y -q postgresql-15 >/dev/null 2>&1 || { apt-get update -q >/dev/null && apt-get install -y -q postgresql-15 >/dev/null; })
    fi
    [ -x "$PGBIN/initdb" ] || { echo "PostgreSQL 15 not found in $PGBIN" >&2; exit 1; }
  fi
  command -v node >/dev/null || { echo "node (20+) not found" >&2; exit 1; }
  mkdir -p "$DIR/pg"
  if [ "$(id -u)" = 0 ]; then chown -R postgres: "$DIR"; fi
  chmod 700 "$DIR/pg"
  as_pg "$PGBIN/initdb" -D "$DIR/pg" -U postgres -A trust -E UTF8 --locale=C.UTF-8 >"$DIR/initdb.log" 2>&1 \
    || as_pg "$PGBIN/initdb" -D "$DIR/pg" -U postgres -A trust -E UTF8 --locale=C >"$DIR/initdb.log" 2>&1 \
    || { cat "$DIR/initdb.log" >&2; exit 1; }
  as_pg "$PGBIN/pg_ctl" -D "$DIR/pg" -l "$DIR/pg/postgres.log" -w -t 60 \
    -o "-p $PGPORT -h 127.0.0.1 -k $DIR/pg -c timezone=UTC -c fsync=off -c full_page_writes=off -c synchronous_commit=off -c max_connections=100" \
    start >/dev/null || { cat "$DIR/pg/postgres.log" >&2; exit 1; }
  "$PGBIN/createdb" -h 127.0.0.1 -p "$PGPORT" -U postgres "$DB"
  "$PGBIN/psql" -q -h 127.0.0.1 -p "$PGPORT" -U postgres -d "$DB" -v ON_ERROR_STOP=1 \
    -f "$ROOT/supabase/schema.sql" >"$DIR/schema.log" 2>&1 || { cat "$DIR/schema.log" >&2; exit 1; }

  if [ ! -d "$HERE/supabase/node_modules" ]; then
    (cd "$HERE/supabase" && npm ci --no-audit --no-fund --loglevel=error >&2)
  fi
  export DATABASE_URL="postgres://postgres@127.0.0.1:$PGPORT/$DB"
  nohup node "$HERE/supabase/server.js" >"$DIR/server.log" 2>&1 &
  echo $! >"$DIR/server.pid"
  for _ in $(seq 100); do
    if curl -fsS "http://127.0.0.1:$PORT/_stub/health" >/dev/null 2>&1; then
      echo "http://127.0.0.1:$PORT"
      return 0
    fi
    kill -0 "$(cat "$DIR/server.pid")" 2>/dev/null || break
    sleep 0.1
  done
  echo "stand-in server did not start; log:" >&2
  cat "$DIR/server.log" >&2
  exit 1
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  run) shift; start >/dev/null; trap stop EXIT; "$@" ;;
  *) echo "usage: $0 start|stop|run CMD..." >&2; exit 2 ;;
esac
