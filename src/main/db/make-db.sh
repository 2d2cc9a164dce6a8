#!/bin/sh
# Builds the asset src/main/assets/mMoney.db from mMoney.sql beside this script (needs sqlite3).
set -e
cd "$(dirname "$0")"
out=../assets/mMoney.db
mkdir -p ../assets
rm -f "$out"
sqlite3 -bail "$out" < mMoney.sql
sqlite3 "$out" "VACUUM;"
echo "$out: user_version $(sqlite3 "$out" 'PRAGMA user_version;')"
