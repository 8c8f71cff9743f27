# Stand-in for the barcode scanner at the other end of the device's serial line (a pty linked as
# /dev/ttyHSL1 and /dev/ttyHS1 in the device root). While its power pin is on, a rising trigger pin
# makes it send the barcode it sees, the text of /data/scanner_view, followed by CR LF; with nothing
# in view it sends nothing. It stops with the JVM it serves.
import os, pty, sys, time

root, jvm = sys.argv[1], int(sys.argv[2])
master, slave = pty.openpty()
os.set_blocking(master, False)
for link in ('dev/ttyHS1', 'dev/ttyHSL1'):
    os.symlink(os.ttyname(slave), os.path.join(root, link))


def on(path):
    try:
        with open(os.path.join(root, path)) as f:
            text = f.read().strip()
    except OSError:
        return False
    return text.endswith('1') or text.endswith('on')


triggered = False
while True:
    try:
        os.kill(jvm, 0)
    except OSError:
        break
    try:
        os.read(master, 4096)
    except OSError:
        pass
    powered = on('sys/devices/soc.0/xt_dev.68/xt_scan_en') or on('sys/devices/platform/scan_se955/power_status')
    trigger = powered and (on('sys/devices/soc.0/xt_dev.68/xt_uart1_start') or on('sys/devices/platform/scan_se955/start_scan'))
    if trigger and not triggered:
        try:
            with open(os.path.join(root, 'data/scanner_view'), 'rb') as f:
                barcode = f.read().strip()
            if barcode:
                os.write(master, barcode + b'\r\n')
        except OSError:
            pass
    triggered = trigger
    time.sleep(0.02)
