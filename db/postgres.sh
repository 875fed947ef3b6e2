#!/usr/bin/env bash
# Installs PostgreSQL where missing, starts it, and creates role mc (password mc) and database mc where absent.
set -euo pipefail
dpkg -s postgresql >/dev/null 2>&1 || { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql; }
service postgresql start
cd /tmp
sql() { runuser -u postgres -- psql -tAc "$1"; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname = 'mc'")" = 1 ] || sql "CREATE ROLE mc LOGIN PASSWORD 'mc'"
[ "$(sql "SELECT 1 FROM pg_database WHERE datname = 'mc'")" = 1 ] || sql "CREATE DATABASE mc OWNER mc"
