#!/usr/bin/env bash
# Installs (when missing) and starts the services the tests use, all on loopback:
#   PostgreSQL on 127.0.0.1:5432 with role/database prirario (password prirario);
#   dnsmasq on 127.0.0.1:15353 answering MX records for the test domains.
set -euo pipefail

DB_NAME=${DB_NAME:-prirario}
DB_USER=${DB_USER:-prirario}
DB_PASSWORD=${DB_PASSWORD:-prirario}
DNS_PORT=${DNS_PORT:-15353}

missing=()
command -v pg_ctlcluster >/dev/null 2>&1 || missing+=(postgresql)
command -v dnsmasq >/dev/null 2>&1 || [ -x /usr/sbin/dnsmasq ] || missing+=(dnsmasq)
if [ ${#missing[@]} -gt 0 ]; then
    # the packages' own init scripts start nothing (dnsmasq would listen on port 53): this script starts what is needed
    policy_added=
    if [ ! -e /usr/sbin/policy-rc.d ]; then
        printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d && chmod +x /usr/sbin/policy-rc.d && policy_added=1
    fi
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
    [ -z "$policy_added" ] || rm -f /usr/sbin/policy-rc.d
fi

# PostgreSQL: the first cluster Debian made, listening on localhost only
version=$(ls /etc/postgresql | sort -V | tail -n 1)
pg_ctlcluster "$version" main status >/dev/null 2>&1 || pg_ctlcluster "$version" main start
for _ in $(seq 1 30); do
    su postgres -c "pg_isready -q -h 127.0.0.1" && break
    sleep 1
done
su postgres -c "psql -q -v ON_ERROR_STOP=1" <<SQL
DO \$\$ BEGIN
    IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = '$DB_USER') THEN
        CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD';
    END IF;
END \$\$;
SQL
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'\"" | grep -q 1 \
    || su postgres -c "createdb -O $DB_USER $DB_NAME"

# dnsmasq: no upstream, loopback only; mx-test.prirario.test has an MX record, nomx-test.prirario.test only an A record
pkill -f "dnsmasq.*--port=$DNS_PORT" 2>/dev/null || true
/usr/sbin/dnsmasq --port="$DNS_PORT" --listen-address=127.0.0.1 --bind-interfaces --no-resolv --no-hosts \
    --pid-file=/tmp/prirario-dnsmasq.pid \
    --mx-host=mx-test.prirario.test,mail.mx-test.prirario.test,10 \
    --host-record=mail.mx-test.prirario.test,127.0.0.1 \
    --host-record=nomx-test.prirario.test,127.0.0.1

echo "services: PostgreSQL $version on 127.0.0.1:5432 (database $DB_NAME), dnsmasq on 127.0.0.1:$DNS_PORT"
