#!/usr/bin/env python3
"""Stand-ins for the game's servers, on loopback only (they can't be had here).

The socket server (port 5003) reads the app's frames: F1 C1, a length byte, a 6-byte from id, a
6-byte to id, then the payload. It remembers each client by the from id of its HELO (type 1),
forwards every frame whose target is another connected client to that client unchanged, and
prints one line per frame. Frames to the server id ff0101010101 are logged only.

The HTTP server (port 8080) serves the rooms and robots of rooms.json beside this file, keeps a
real player queue per room and logs the online/offline reports.

    python3 stubs/servers.py [socket port] [http port]
"""
import json
import os
import socketserver
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

SERVER_ID = 'ff0101010101'
clients = {}
clients_lock = threading.Lock()


def log(*values):
    print(*values, flush=True)


class FrameHandler(socketserver.BaseRequestHandler):

    def handle(self):
        buff = b''
        while True:
            data = self.request.recv(4096)
            if not data:
                break
            buff += data
            while len(buff) >= 3:
                if buff[0:2] != b'\xf1\xc1' or buff[2] < 15:
                    buff = buff[1:]
                    continue
                if len(buff) < buff[2]:
                    break
                frame, buff = buff[:buff[2]], buff[buff[2]:]
                self.on_frame(frame)
        with clients_lock:
            for client_id in [k for k, v in clients.items() if v is self.request]:
                del clients[client_id]
                log('closed', client_id)

    def on_frame(self, frame):
        from_id, to_id = frame[3:9].hex(), frame[9:15].hex()
        msg_type = frame[15] if len(frame) > 15 else -1
        log('frame from=%s to=%s type=%d payload=%s' % (from_id, to_id, msg_type, frame[15:].hex()))
        with clients_lock:
            if msg_type == 1:
                clients[from_id] = self.request
            target = clients.get(to_id)
        if to_id != SERVER_ID and target is not None and target is not self.request:
            target.sendall(frame)


class SocketServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'rooms.json'), encoding='utf-8') as f:
    rooms = json.load(f)
queues = {}
queues_lock = threading.Lock()


class AppHandler(BaseHTTPRequestHandler):

    def reply(self, value, status=200):
        body = json.dumps(value, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        parts = [unquote(p) for p in url.path.strip('/').split('/')]
        query = parse_qs(url.query)
        if len(parts) == 3 and parts[0] == 'rooms' and parts[2] == 'robots':
            self.reply(rooms.get(parts[1], []))
        elif len(parts) == 3 and parts[0] == 'rooms' and parts[2] == 'queue':
            mobile = query.get('mobile', [''])[0]
            with queues_lock:
                queue = queues.setdefault(parts[1], [])
                if mobile not in queue and query.get('autoJoin', ['false'])[0] == 'true':
                    queue.append(mobile)
                index = queue.index(mobile) if mobile in queue else -1
            self.reply({'index': index})
        else:
            self.reply({'error': 'not found'}, 404)

    def do_POST(self):
        parts = [unquote(p) for p in urlparse(self.path).path.strip('/').split('/')]
        form = parse_qs(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8'))
        if len(parts) == 4 and parts[0] == 'rooms' and parts[2:] == ['queue', 'quit']:
            mobile = form.get('mobile', [''])[0]
            with queues_lock:
                queue = queues.setdefault(parts[1], [])
                if mobile in queue:
                    queue.remove(mobile)
            self.reply({'index': -1})
        elif len(parts) == 2 and parts[0] == 'stat' and parts[1] in ('online', 'offline'):
            log('report %s %s' % (parts[1], {k: v[0] for k, v in form.items()}))
            self.reply({'code': 0})
        else:
            self.reply({'error': 'not found'}, 404)

    def log_message(self, fmt, *args):
        log('http ' + fmt % args)


def main():
    socket_port = int(sys.argv[1]) if len(sys.argv) > 1 else 5003
    http_port = int(sys.argv[2]) if len(sys.argv) > 2 else 8080
    socket_server = SocketServer(('127.0.0.1', socket_port), FrameHandler)
    http_server = ThreadingHTTPServer(('127.0.0.1', http_port), AppHandler)
    threading.Thread(target=http_server.serve_forever, daemon=True).start()
    log('socket server on 127.0.0.1:%d, http server on 127.0.0.1:%d' % (socket_port, http_port))
    socket_server.serve_forever()


if __name__ == '__main__':
    main()
