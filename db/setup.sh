#!/usr/bin/env bash
# Installs, sets up and starts the Firebird 3 server on 127.0.0.1:3050 with the databases
# "officine" and "tarif" (SYSDBA / masterkey), created from officine.sql and tarif.sql.
# Idempotent: run it again to start a stopped server; existing databases are kept.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
conf=/etc/firebird/3.0
data=/var/lib/firebird/3.0/data

if ! dpkg -s firebird3.0-server firebird3.0-utils >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y firebird3.0-server firebird3.0-utils
fi

# Jaybird 2.1.6 only speaks the legacy authentication.
setconf() {
  sed -i "/^[# ]*$1 *=/d" "$conf/firebird.conf"
  echo "$1 = $2" >> "$conf/firebird.conf"
}
setconf AuthServer "Srp, Legacy_Auth"
setconf UserManager "Srp, Legacy_UserManager"
setconf WireCrypt Enabled
setconf RemoteBindAddress 127.0.0.1
for db in officine tarif; do
  grep -q "^$db *=" "$conf/databases.conf" || echo "$db = $data/$db.fdb" >> "$conf/databases.conf"
done

# No systemd here: the guardian is started by hand.
if ! pgrep -x firebird >/dev/null; then
  install -d -o firebird -g firebird /run/firebird3.0
  runuser -u firebird -- /usr/sbin/fbguard -daemon -forever
fi
for i in $(seq 1 50); do
  (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null && break
  sleep 0.2
done

eval "$(grep '^ISC_PASSWORD=' "$conf/SYSDBA.password")"
for db in officine tarif; do
  if [ ! -f "$data/$db.fdb" ]; then
    { echo "create database '127.0.0.1:$db' default character set ISO8859_1;"
      cat "$here/$db.sql"; } | isql-fb -q -bail -user SYSDBA -password "$ISC_PASSWORD"
  fi
done
# The security database takes no remote connection: the legacy password is set through officine.
echo "alter user SYSDBA password 'masterkey' using plugin Legacy_UserManager;" \
  | isql-fb -q -bail -user SYSDBA -password "$ISC_PASSWORD" 127.0.0.1:officine
echo "Firebird is running with the databases officine and tarif."
