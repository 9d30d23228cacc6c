#!/bin/sh
# Installs MariaDB from Debian's packages when it is missing, starts it when it is not running,
# and creates the databases of the service (obroro_auth) and of its tests (obroro_auth_test)
# with their user. Run it as root.
set -e

if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
    service mariadb start
fi

mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS obroro_auth;
CREATE DATABASE IF NOT EXISTS obroro_auth_test;
CREATE USER IF NOT EXISTS 'obroro'@'localhost' IDENTIFIED BY 'obroro';
GRANT ALL PRIVILEGES ON obroro_auth.* TO 'obroro'@'localhost';
GRANT ALL PRIVILEGES ON obroro_auth_test.* TO 'obroro'@'localhost';
SQL
