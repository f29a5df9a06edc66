#!/bin/sh
# Stand-in printer: a CUPS queue "stubprinter" (Generic PostScript Printer driver) whose device is
# the file /var/tmp/stubprinter.ps, made the default so that AWT's PrintJob finds a print service.
# Installs cups and cups-bsd when missing and starts cupsd when it isn't running. Safe to run again.
set -e
if ! command -v cupsd >/dev/null || ! command -v lpr >/dev/null; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q cups cups-bsd
fi
conf=/etc/cups/cups-files.conf
running() { lpstat -r 2>/dev/null | grep -q 'is running'; }
if ! grep -q '^FileDevice Yes' "$conf"; then
	echo 'FileDevice Yes' >> "$conf"
	if running; then pkill -x cupsd; sleep 2; fi
fi
if ! running; then
	cupsd
	for i in $(seq 30); do running && break; sleep 1; done
fi
lpadmin -p stubprinter -E -v file:///var/tmp/stubprinter.ps -m drv:///sample.drv/generic.ppd
lpadmin -d stubprinter
lpstat -d
