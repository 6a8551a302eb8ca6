#!/usr/bin/env bash
# Stand-in for the central Oracle database: installs PostgreSQL from Debian's packages where it
# is missing, starts it on localhost:5432, and creates the user and the database of
# stubs/config.db.properties, loaded with stubs/central-db.sql. Runs as root; can be run again,
# which resets the data.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v pg_ctlcluster >/dev/null || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
version=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
pg_lsclusters -h | grep -q "^$version main " || pg_createcluster "$version" main
pg_ctlcluster "$version" main status >/dev/null || pg_ctlcluster "$version" main start

as_postgres() { runuser -u postgres -- "$@"; }
as_postgres psql -q -v ON_ERROR_STOP=1 <<'SQL'
SELECT 'CREATE ROLE centralconfig LOGIN' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'centralconfig')\gexec
ALTER ROLE centralconfig PASSWORD 'cc-stand-in';
SELECT 'CREATE DATABASE centralconfig OWNER centralconfig' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'centralconfig')\gexec
SQL
PGPASSWORD=cc-stand-in PGOPTIONS="-c client_min_messages=warning" psql -q -v ON_ERROR_STOP=1 -h localhost -U centralconfig -d centralconfig -f central-db.sql
echo "central database stand-in ready on localhost:5432"
