-- The XMPP server for the app's talk jobs: Debian's prosody, started by stubs/start from the project's root.
-- Legacy auth with SASL off, optional TLS with a self-signed certificate that stubs/start makes.
run_as_root = true
daemonize = false
data_path = "stubs/run/data"
certificates = "run/certs" -- this path is taken from the folder of this file, the others from the working folder
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = {}
http_ports = {}
https_ports = {}
log = { info = "stubs/run/prosody.log" }
modules_enabled = { "roster", "tls", "saslauth", "legacyauth", "disco", "presence", "ping", "vcard", "private", "register" }
modules_disabled = { "s2s", "http", "admin_telnet", "posix" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
-- refuses an unknown or empty user at once (not-authorized); internal_plain fails on one and never answers
authentication = "internal_hashed"
VirtualHost "xmpp.talkhost.example"
Component "conference.xmpp.talkhost.example" "muc"
-- a room that a user's first presence makes is open at once, without a configuration form first
muc_room_locking = false
