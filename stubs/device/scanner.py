# Stand-in for the barcode scanner at the other end of the device's serial line (a pty linked as
# /dev/ttyHSL1 and /dev/ttyHS1 in the device root). While its power pin is on, a rising trigger pin
# makes it send the barcode it sees, the text of /data/scanner_view, followed by CR LF; with nothing
# in view it sends nothing. It stops with the JVM it serves.
import os, pty, re, sys, time

root, jvm = sys.argv[1], int(sys.argv[2])
master, slave = pty.openpty()
os.set_blocking(master, False)
for link in ('dev/ttyHS1', 'dev/ttyHSL1'):
    os.symlink(os.ttyname(slave), os.path.join(root, link))

seen = {}


def pins(*paths):
    """Whether one of the pin files went from off to on since the last look, and whether one is on.
    The SDK keeps a pin file open and adds each level it writes ("0101..."), so every level written
    between two looks is read, however short; a file written afresh ("on", "off") shows its last."""
    rose = now = False
    for path in paths:
        try:
            with open(os.path.join(root, path)) as f:
                text = f.read()
        except OSError:
            continue
        old, level = seen.get(path, ('', False))
        for written in re.findall(r'on|off|1|0', text[len(old):] if text.startswith(old) else text):
            rose = rose or (written in ('1', 'on') and not level)
            level = written in ('1', 'on')
        seen[path] = (text, level)
        now = now or level
    return rose, now


while True:
    try:
        os.kill(jvm, 0)
    except OSError:
        break
    try:
        os.read(master, 4096)
    except OSError:
        pass
    powered_up, powered = pins('sys/devices/soc.0/xt_dev.68/xt_scan_en', 'sys/devices/platform/scan_se955/power_status')
    pressed, held = pins('sys/devices/soc.0/xt_dev.68/xt_uart1_start', 'sys/devices/platform/scan_se955/start_scan')
    if powered and held and (pressed or powered_up):
        try:
            with open(os.path.join(root, 'data/scanner_view'), 'rb') as f:
                barcode = f.read().strip()
            if barcode:
                os.write(master, barcode + b'\r\n')
        except OSError:
            pass
    time.sleep(0.02)
