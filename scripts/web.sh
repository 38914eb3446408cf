#!/usr/bin/env bash
# Starts the web stand-ins (stubs/web/WebStub.java): the announcement feed on https://www.vendor.example
# and the version and donation service on https://www.donation-service.example (both on port 443),
# each serving FOLDER/<host name>/ (default stubs/web/site). The HTTPS certificate is made at the first
# start in target/web-tls/web.p12 (password changeit); the app's JVM trusts it by
# -Djavax.net.ssl.trustStore. Run it as root inside scripts/netns.sh together with the app (README).
# Needs a build first (target/classes holds the compiled stubs).
cd "$(dirname "$0")/.." || exit 1
exec java -cp target/classes web.WebStub "${1:-stubs/web/site}" target/web-tls
