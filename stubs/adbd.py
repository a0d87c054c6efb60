#!/usr/bin/env python3
"""Stand-in phone for ADB Center: not Android, just an ADB daemon on a loopback TCP port.

    python3 stubs/adbd.py --port N --dir PHONE_DIR [--deny]

It speaks the ADB wire protocol as the app's adb/ package writes it (CNXN, AUTH token / signature /
public key, OPEN, OKAY, WRTE, CLSE), runs shell: and exec: commands, takes sync: pushes and serves
the localabstract: sockets of the scrcpy server. The Android commands the app runs answer from the
phone's state in PHONE_DIR (props, packages, screen, battery, adb_keys, written with defaults when
missing); any other command runs in sh in PHONE_DIR. What the phone receives (keys, text, launches,
pushed files, touches) is appended to PHONE_DIR/record, a line each. With --deny the phone's user
refuses a new key. Port 0 picks a free port; the port is printed on the first line.
"""
import argparse
import base64
import os
import queue
import random
import shlex
import socket
import struct
import subprocess
import threading
import time
import zlib

CNXN, AUTH, OPEN, OKAY, CLSE, WRTE = (struct.unpack('<I', c)[0] for c in (b'CNXN', b'AUTH', b'OPEN', b'OKAY', b'CLSE', b'WRTE'))
MAX_PAYLOAD = 256 * 1024
SHA1_DIGEST_INFO = bytes.fromhex('3021300906052b0e03021a05000414')
DEFAULTS = {
    'props': 'ro.product.name=stubphone\nro.product.model=Stub Phone\nro.product.device=stub\n'
             'ro.product.manufacturer=Valdetra\nro.build.version.release=14\nro.build.version.sdk=34\n',
    'packages': 'com.android.settings/.Settings\ncom.android.chrome/com.google.android.apps.chrome.Main\n'
                'com.whatsapp/.Main\norg.telegram.messenger/org.telegram.ui.LaunchActivity\n',
    'screen': '1080x2400/420\n',
    'battery': '87\n',
    'adb_keys': '',
}


class Phone:
    """The phone's state, read from PHONE_DIR each time so that a test or a person can change it."""

    def __init__(self, root, deny):
        self.root, self.deny, self.lock = root, deny, threading.Lock()
        self.sockets = {}  # localabstract name -> scrcpy session
        os.makedirs(root, exist_ok=True)
        for name, text in DEFAULTS.items():
            if not os.path.exists(self.path(name)):
                self.write(name, text)

    def path(self, name):
        return os.path.join(self.root, name.lstrip('/'))

    def read(self, name):
        try:
            with open(self.path(name)) as f:
                return f.read()
        except OSError:
            return ''

    def write(self, name, text, mode='w'):
        with self.lock, open(self.path(name), mode) as f:
            f.write(text)

    def record(self, line):
        self.write('record', line + '\n', 'a')

    def props(self):
        return dict(l.split('=', 1) for l in self.read('props').splitlines() if '=' in l)

    def components(self):
        """Installed package -> launcher component; None for a line without one, which only monkey starts."""
        comps = {}
        for line in self.read('packages').split():
            pkg, _, act = line.partition('/')
            comps[pkg] = pkg + '/' + act if act else None
        return comps

    def screen(self):
        size, _, dpi = self.read('screen').strip().partition('/')
        w, h = size.split('x')
        return int(w), int(h), int(dpi or 420)

    def banner(self):
        p = self.props()
        return ('device::ro.product.name=%s;ro.product.model=%s;ro.product.device=%s;features=shell_v2,cmd,stat_v2' % (
            p.get('ro.product.name', ''), p.get('ro.product.model', ''), p.get('ro.product.device', ''))).encode()

    def trusts(self, token, signature):
        """RSA check: signature^e mod n is the PKCS#1 v1.5 type-1 block around DigestInfo + token."""
        s = int.from_bytes(signature, 'big')
        for line in self.read('adb_keys').splitlines():
            try:
                n, e = parse_key(line)
            except ValueError:
                continue
            k = (n.bit_length() + 7) // 8
            block = SHA1_DIGEST_INFO + token
            if pow(s, e, n).to_bytes(k, 'big') == b'\0\1' + b'\xff' * (k - 3 - len(block)) + b'\0' + block:
                return True
        return False


def parse_key(line):
    """adb's public key format: base64 of word count, n0inv, n, rr and e (little-endian words), then a name."""
    blob = base64.b64decode(line.strip('\0 \n').split(' ')[0])
    words = struct.unpack_from('<I', blob)[0]
    if len(blob) != 4 * (2 * words + 3):
        raise ValueError('bad key blob')
    n = int.from_bytes(blob[8:8 + 4 * words], 'little')
    e = struct.unpack_from('<I', blob, 8 + 8 * words)[0]
    return n, e


def png(w, h, rgb=(0x48, 0x8E, 0xF6)):
    """A real PNG of w x h pixels in one plain colour."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


class Stream:
    """One stream of a connection: data in through a queue, data out one WRTE per OKAY."""

    def __init__(self, conn, local, remote):
        self.conn, self.local, self.remote = conn, local, remote
        self.okay, self.incoming, self.pending, self.closed = threading.Semaphore(0), queue.Queue(), b'', False

    def write(self, data):
        for i in range(0, len(data), MAX_PAYLOAD):
            if self.closed:
                return False
            self.conn.send(WRTE, self.local, self.remote, data[i:i + MAX_PAYLOAD])
            self.okay.acquire(timeout=10)
        return not self.closed

    def read(self, n):
        """Exactly n bytes, or None once the stream is closed."""
        while len(self.pending) < n:
            chunk = self.incoming.get()
            if chunk is None:
                self.incoming.put(None)
                return None
            self.pending += chunk
        out, self.pending = self.pending[:n], self.pending[n:]
        return out

    def on_close(self):
        self.closed = True
        self.incoming.put(None)
        self.okay.release()

    def close(self):
        if not self.closed:
            self.on_close()
            self.conn.send(CLSE, self.local, self.remote, b'')
        self.conn.streams.pop(self.local, None)


class Connection:
    def __init__(self, phone, sock):
        self.phone, self.sock = phone, sock
        self.streams, self.next_id, self.lock = {}, 1, threading.Lock()
        self.token = None

    def send(self, cmd, arg0, arg1, data):
        head = struct.pack('<6I', cmd, arg0, arg1, len(data), sum(data) & 0xFFFFFFFF, cmd ^ 0xFFFFFFFF)
        with self.lock:
            self.sock.sendall(head + data)

    def recv_exact(self, n):
        buf = b''
        while len(buf) < n:
            chunk = self.sock.recv(n - len(buf))
            if not chunk:
                raise EOFError
            buf += chunk
        return buf

    def new_token(self):
        self.token = os.urandom(20)
        self.send(AUTH, 1, 0, self.token)

    def serve(self):
        try:
            while True:
                cmd, arg0, arg1, length, _, magic = struct.unpack('<6I', self.recv_exact(24))
                if magic != cmd ^ 0xFFFFFFFF:
                    break
                data = self.recv_exact(length) if length else b''
                if cmd == CNXN:
                    self.new_token()
                elif cmd == AUTH and arg0 == 2:
                    if self.token and self.phone.trusts(self.token, data):
                        self.send(CNXN, 0x01000000, MAX_PAYLOAD, self.phone.banner())
                    else:
                        self.new_token()
                elif cmd == AUTH and arg0 == 3:
                    if self.phone.deny:
                        break  # the phone's user refused the key
                    key = data.decode(errors='replace').strip('\0\n')
                    parse_key(key)
                    self.phone.write('adb_keys', key + '\n', 'a')
                    self.send(CNXN, 0x01000000, MAX_PAYLOAD, self.phone.banner())
                elif cmd == OPEN:
                    self.open(arg0, data.rstrip(b'\0').decode())
                elif cmd == WRTE and arg1 in self.streams:
                    self.send(OKAY, arg1, arg0, b'')
                    self.streams[arg1].incoming.put(data)
                elif cmd == OKAY and arg1 in self.streams:
                    self.streams[arg1].okay.release()
                elif cmd == CLSE and arg1 in self.streams:
                    self.streams.pop(arg1).on_close()
        except (OSError, EOFError, ValueError):
            pass
        finally:
            for s in list(self.streams.values()):
                s.on_close()
            self.sock.close()

    def open(self, remote, service):
        kind, _, arg = service.partition(':')
        session = self.phone.sockets.get(arg) if kind == 'localabstract' else None
        if kind not in ('shell', 'exec', 'sync') and session is None:
            self.send(CLSE, 0, remote, b'')
            return
        local, self.next_id = self.next_id, self.next_id + 1
        s = self.streams[local] = Stream(self, local, remote)
        self.send(OKAY, local, remote, b'')
        if kind == 'sync':
            target, args = sync, (self.phone, s)
        elif session is not None:
            target, args = session.accept, (s,)
        else:
            target, args = command, (self.phone, s, arg)
        threading.Thread(target=target, args=args, daemon=True).start()


def sync(phone, s):
    """sync: SEND path,mode / DATA ... / DONE mtime, answered OKAY or FAIL; QUIT ends it."""
    while True:
        head = s.read(8)
        if head is None:
            break
        kind, n = head[:4], struct.unpack('<I', head[4:])[0]
        if kind == b'QUIT':
            break
        if kind != b'SEND':
            s.write(b'FAIL' + struct.pack('<I', 15) + b'unknown request')
            break
        path = s.read(n).decode().rsplit(',', 1)[0]
        data = b''
        while True:
            head = s.read(8)
            if head is None or head[:4] != b'DATA':
                break
            data += s.read(struct.unpack('<I', head[4:])[0])
        try:
            os.makedirs(os.path.dirname(phone.path(path)), exist_ok=True)
            with open(phone.path(path), 'wb') as f:
                f.write(data)
            phone.record('push %s %d bytes' % (path, len(data)))
            s.write(b'OKAY' + struct.pack('<I', 0))
        except OSError as e:
            msg = str(e).encode()
            s.write(b'FAIL' + struct.pack('<I', len(msg)) + msg)
    s.close()


def command(phone, s, cmd):
    try:
        out = run(phone, s, cmd)
    except Exception as e:  # a broken command line answers like a shell would
        out = ('error: %s\n' % e).encode()
    if out is not None:
        s.write(out)
        s.close()


def run(phone, s, cmd):
    """Output of one shell command, or None when the command keeps the stream itself."""
    argv = shlex.split(cmd)
    name = argv[0] if argv else ''
    comps = phone.components()
    if name == 'getprop':
        if len(argv) > 1:
            return (phone.props().get(argv[1], '') + '\n').encode()
        return ''.join('[%s]: [%s]\n' % kv for kv in phone.props().items()).encode()
    if name == 'input' and len(argv) > 2 and argv[1] in ('keyevent', 'text'):
        for arg in argv[2:]:
            phone.record('key ' + arg if argv[1] == 'keyevent' else 'text ' + arg.replace('%s', ' '))
        return b''
    if argv[:3] == ['pm', 'list', 'packages']:
        return ''.join('package:%s\n' % p for p in sorted(comps)).encode()
    if argv[:3] == ['cmd', 'package', 'resolve-activity']:
        comp = comps.get(argv[-1])
        if comp is None:
            return b'No activity found\n'
        return ('priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=true\n%s\n' % comp).encode()
    if argv[:2] == ['am', 'start'] and '-n' in argv:
        comp = argv[argv.index('-n') + 1]
        if comp not in comps.values():
            return ('Error: Activity class {%s} does not exist.\n' % comp).encode()
        phone.record('launch ' + comp)
        return ('Starting: Intent { act=android.intent.action.MAIN cmp=%s }\n' % comp).encode()
    if name == 'monkey' and '-p' in argv:
        pkg = argv[argv.index('-p') + 1]
        if pkg not in comps:
            return b'** No activities found to run, monkey aborted.\n'
        phone.record('launch ' + pkg)
        return b'Events injected: 1\n## Network stats: elapsed time=12ms\n'
    if argv[:2] == ['wm', 'size']:
        return ('Physical size: %dx%d\n' % phone.screen()[:2]).encode()
    if argv[:2] == ['wm', 'density']:
        return ('Physical density: %d\n' % phone.screen()[2]).encode()
    if argv[:2] == ['dumpsys', 'battery']:
        level = phone.read('battery').strip()
        return ('Current Battery Service state:\n  AC powered: false\n' + ('  level: %s\n  scale: 100\n' % level if level else '')).encode()
    if argv[:2] == ['screencap', '-p']:
        phone.record('screencap')
        return png(*phone.screen()[:2])
    if name.startswith('CLASSPATH=') and 'app_process' in argv:
        return scrcpy_server(phone, s, name.split('=', 1)[1], argv)
    return subprocess.run(['sh', '-c', cmd], cwd=phone.root, stdout=subprocess.PIPE, stderr=subprocess.STDOUT).stdout


# ---- the phone side of the scrcpy server ----

def scrcpy_server(phone, s, jar, argv):
    """app_process running the scrcpy server: serves localabstract:scrcpy_<scid> while the shell stream lasts."""
    if not os.path.isfile(phone.path(jar)):
        return b'Error: Could not find or load main class com.genymobile.scrcpy.Server\n'
    opts = dict(a.split('=', 1) for a in argv if '=' in a and not a.startswith('CLASSPATH='))
    name = 'scrcpy_' + opts.get('scid', '')
    session = Scrcpy(phone, opts)
    phone.sockets[name] = session
    s.write(('[server] INFO: Device: [%s] %s (Android %s)\n' % (
        phone.props().get('ro.product.manufacturer', ''), phone.props().get('ro.product.model', ''),
        phone.props().get('ro.build.version.release', ''))).encode())
    s.read(1 << 30)  # runs until the app closes the shell stream
    phone.sockets.pop(name, None)
    session.running = False
    s.close()
    return None


class Scrcpy:
    """The first stream is video, the second control (tunnel_forward)."""

    def __init__(self, phone, opts):
        self.phone, self.opts, self.streams, self.running = phone, opts, 0, True
        if 'new_display' in opts:
            size = opts['new_display'].split('/')[0]
            self.width, self.height = (int(v) for v in size.split('x'))
        else:
            self.width, self.height, _ = phone.screen()
            m = int(opts.get('max_size', 0))
            if m and max(self.width, self.height) > m:
                big = max(self.width, self.height)
                self.width, self.height = (v * m // big // 8 * 8 for v in (self.width, self.height))
        if opts.get('start_app'):
            display = ' on new display ' + opts['new_display'] if 'new_display' in opts else ''
            phone.record('launch %s%s' % (opts['start_app'], display))

    def accept(self, s):
        self.streams += 1
        (self.video if self.streams == 1 else self.control)(s)

    def video(self, s):
        name = self.phone.props().get('ro.product.model', '').encode()[:63]
        s.write(b'\0' + name.ljust(64, b'\0') + struct.pack('>III', 0x68323634, self.width, self.height))
        pts, frame = 0, 0
        while self.running and not s.closed:
            flags = (1 << 63) if frame == 0 else (1 << 62) if frame % 30 == 1 else 0
            data = b'\0\0\0\1' + bytes([0x67 if frame == 0 else 0x65]) + random.randbytes(64)
            if not s.write(struct.pack('>QI', flags | pts, len(data)) + data):
                break
            frame, pts = frame + 1, pts + 33333
            time.sleep(0.033)
        s.close()

    def control(self, s):
        layouts = {b'\0': '>BIII', b'\2': '>BqiiHHHII'}  # inject keycode, inject touch
        while True:
            kind = s.read(1)
            body = s.read(struct.calcsize(layouts[kind])) if kind in layouts else None
            if body is None:
                break
            msg = struct.unpack(layouts[kind], body)
            if kind == b'\0':  # action, keycode, repeat, metastate
                self.phone.record('scrcpy key action=%d keycode=%d' % msg[:2])
            else:  # action, pointer id, x, y, width, height, pressure, action button, buttons
                self.phone.record('touch action=%d x=%d y=%d' % (msg[0], msg[2], msg[3]))
        s.close()


def main():
    ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    ap.add_argument('--port', type=int, default=5555)
    ap.add_argument('--dir', required=True)
    ap.add_argument('--deny', action='store_true', help="the phone's user refuses a new key")
    args = ap.parse_args()
    phone = Phone(args.dir, args.deny)
    server = socket.socket()
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(('127.0.0.1', args.port))
    server.listen()
    print(server.getsockname()[1], flush=True)
    while True:
        sock, _ = server.accept()
        threading.Thread(target=Connection(phone, sock).serve, daemon=True).start()


if __name__ == '__main__':
    main()
