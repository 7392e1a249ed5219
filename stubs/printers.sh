#!/bin/sh
# STAND-INS for the shop's printers (not part of the product): Debian's ippeveprinter plays the
# network printers and cupsd an installed queue. Runs as root inside the loopback-only namespace:
#   ../shared/in-netns sh stubs/printers.sh
# It starts, unless already running:
#   - dbus-daemon --system and avahi-daemon, which ippeveprinter needs to announce itself (mDNS);
#   - "Shop Duplex", two-sided, 20/10 pages per minute, on ipp://127.0.0.1:8631/ipp/print;
#   - "Shop Simplex", one-sided, 12 pages per minute, on ipp://127.0.0.1:8632/ipp/print;
#   - cupsd with the queue Shop_Queue, whose device is the duplex printer.
# Each printer keeps the files it receives in $SHOP_PRINTER_SPOOL/<port> (default /tmp/shop-printers);
# its print command is /bin/true, so a job is done at once (without one it idles 5 to 15 s per job
# and refuses the next job as busy meanwhile).
# Its web pages http://127.0.0.1:8631/media and /supplies set a tray empty or a toner low.
set -e
spool=${SHOP_PRINTER_SPOOL:-/tmp/shop-printers}
mkdir -p "$spool/8631" "$spool/8632" /run/dbus /run/avahi-daemon
# True when a process of that name runs in this namespace. One in another namespace is left alone
# and named, and the script stops: avahi there would announce on real networks and cupsd there
# would hold the CUPS socket. Pid files left by daemons that were killed are removed before a start.
here() {
  ns=$(ip netns identify $$) found=1
  for p in $(pgrep -x "$1"); do
    [ "$(ip netns identify "$p")" = "$ns" ] && { found=0; continue; }
    echo "printers.sh: $1 (pid $p) runs outside this namespace; stop it first" >&2
    exit 1
  done
  return $found
}
pgrep -x dbus-daemon >/dev/null || { rm -f /run/dbus/pid; dbus-daemon --system --fork; }
here avahi-daemon || { rm -f /run/avahi-daemon/pid; avahi-daemon --daemonize --no-drop-root --no-chroot; }
formats=application/pdf,application/postscript,image/jpeg,image/pwg-raster
pgrep -f "ippeveprinter.* -p 8631" >/dev/null ||
  (setsid ippeveprinter -2 -s 20,10 -c /bin/true -k -d "$spool/8631" -f $formats -p 8631 -n localhost "Shop Duplex" \
    >"$spool/8631.log" 2>&1 &)
pgrep -f "ippeveprinter.* -p 8632" >/dev/null ||
  (setsid ippeveprinter -s 12 -c /bin/true -k -d "$spool/8632" -f $formats -p 8632 -n localhost "Shop Simplex" \
    >"$spool/8632.log" 2>&1 &)
here cupsd || cupsd
for i in 1 2 3 4 5 6 7 8 9 10; do
  lpstat -r 2>/dev/null | grep -q "is running" && curl -s -o /dev/null 127.0.0.1:8631 && break
  sleep 1
done
lpstat -p Shop_Queue >/dev/null 2>&1 || lpadmin -p Shop_Queue -E -v ipp://127.0.0.1:8631/ipp/print -m raw
echo "printers ready: ipp://127.0.0.1:8631/ipp/print (two-sided), ipp://127.0.0.1:8632/ipp/print, CUPS queue Shop_Queue"
