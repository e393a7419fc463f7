-- The real XMPP server (Debian's prosody) set up for the project: stubs/start runs it from the
-- git-ignored folder stubs/run, which holds its data, pid and log files.
data_path = "."
pidfile = "prosody.pid"
log = { info = "prosody.log" }
certificates = "run" -- no TLS: an empty folder, relative to this file
-- stubs/start and CI run as root; prosody refuses that unless told.
run_as_root = true

interfaces = { "127.0.0.1" }
c2s_ports = { 15222 } -- config.properties' port
s2s_ports = {}
component_ports = {}
http_ports = {}
https_ports = {}

modules_enabled = { "roster", "saslauth", "disco", "ping", "posix" }
modules_disabled = { "s2s", "tls" }

-- Smack 3.2.1 logs in with SASL PLAIN over a plain connection.
authentication = "internal_hashed"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

VirtualHost "localhost"
VirtualHost "host.example"
