#!/usr/bin/env python3
"""Stand-in for the research platform's servers, which can't be had here.

A small working replacement of the two main configuration servers and of a project's server,
written from the app's own callers (Config_Functions, ProjectLoader, DataSynchronization). It serves
the one project in project.json. Every request is a POST with the form field json_params:

  .../server-config/                      the code prefixes it serves -> its own base URL
  app_server_interface/join_project.php   new participant, or the project data from an offset
  app_server_interface/synchronize_data.php  keeps a participant's records

Usage: python3 server.py [--port N] [--cert FILE --key FILE] [--cut BYTES] [--no-length]
Port 0 (the default) takes a free port. It prints "listening <base url>" once it listens.
--cut sends only that many bytes of a project download that starts at offset 0, then closes the
connection, so that the app has to ask for the rest. --no-length sends project data without a
Content-Length header, to its end.
"""
import argparse
import base64
import io
import json
import os
import random
import ssl
import sys
import threading
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))


def zip_folder(folder):
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w") as archive:
        for root, _, files in os.walk(folder):
            for name in files:
                path = os.path.join(root, name)
                archive.write(path, os.path.relpath(path, folder))
    return base64.b64encode(buffer.getvalue()).decode("ascii")


class Platform:
    def __init__(self, project):
        self.project = project
        self.prefix = project["settings"]["project_code"][:4]
        self.participants = {}
        self.lock = threading.Lock()
        self.popups = []
        for popup in project["popups"]:
            popup = dict(popup, project_id=project["settings"]["project_id"])
            if "source_folder" in popup:
                popup["source_code"] = zip_folder(os.path.join(HERE, popup.pop("source_folder")))
            else:
                popup["source_code"] = json.dumps(popup["source_code"])
            self.popups.append(popup)

    def new_participant(self):
        with self.lock:
            participant_id = len(self.participants) + 1
            code = self.prefix + "%06d" % random.randrange(10 ** 6)
            while code in self.participants:
                code = self.prefix + "%06d" % random.randrange(10 ** 6)
            self.participants[code] = {"id": participant_id, "created": int(time.time()), "records": []}
            return code

    def project_information(self, code):
        participant = self.participants[code]
        last_answers = {}
        for record in participant["records"]:
            if record.get("record_type") == "popup":
                popup_id = record["popup_id"]
                last_answers[popup_id] = max(last_answers.get(popup_id, 0), record["ts"])
        information = dict(self.project["settings"])
        information.update({
            "participant_code": code,
            "participant_id": participant["id"],
            "participant_creation_ts": participant["created"],
            "popups": self.popups,
            "popups_last_answers_ts": [{"popup_id": p, "last_ts": ts} for p, ts in sorted(last_answers.items())],
        })
        return {"status": "ok", "project_information": information}


def make_handler(platform, base_url, cut, no_length):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            length = int(self.headers.get("Content-Length", 0))
            form = parse_qs(self.rfile.read(length).decode("utf-8"))
            raw = form.get("json_params", [""])[0]
            try:
                params = json.loads(raw) if raw else {}
            except ValueError:
                params = {}
            if self.path.endswith("/server-config/"):
                return self.answer({platform.prefix: base_url})
            if self.path == "/app_server_interface/join_project.php":
                return self.join(params)
            if self.path == "/app_server_interface/synchronize_data.php":
                return self.synchronize(params)
            self.answer({"status": "error"})

        def join(self, params):
            project_code = params.get("project_code", "")
            participant_code = params.get("participant_code", "")
            if participant_code in platform.participants:
                body = json.dumps(platform.project_information(participant_code)).encode("utf-8")
                offset = int(params.get("project_data_offset", 0))
                part = body[offset:]
                print("project data from offset %d" % offset, flush=True)
                self.send_response(200)
                self.send_header("Content-Type", "application/json")
                if not no_length:
                    self.send_header("Content-Length", str(len(part)))
                self.end_headers()
                if cut and offset == 0 and cut < len(part):
                    self.wfile.write(part[:cut])
                    self.close_connection = True
                    return
                self.wfile.write(part)
            elif participant_code == "" and project_code == platform.project["settings"]["project_code"]:
                self.answer({"status": "ok", "participant_code": platform.new_participant()})
            else:
                self.answer({"status": "error"})

        def synchronize(self, params):
            participant = platform.participants.get(params.get("participant_code", ""))
            if participant is None or params.get("project_code") != platform.project["settings"]["project_code"]:
                return self.answer({"status": "error"})
            records = params.get("data", [])
            with platform.lock:
                participant["records"].extend(records)
            print("received %d records from %s" % (len(records), params["participant_code"]), flush=True)
            self.answer({"status": "ok"})

        def answer(self, obj):
            body = json.dumps(obj).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, format, *args):
            sys.stderr.write("%s\n" % (format % args))

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the research platform's servers")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--cert")
    parser.add_argument("--key")
    parser.add_argument("--cut", type=int, default=0)
    parser.add_argument("--no-length", action="store_true")
    parser.add_argument("--project", default=os.path.join(HERE, "project.json"))
    args = parser.parse_args()

    with open(args.project, encoding="utf-8") as f:
        platform = Platform(json.load(f))

    server = ThreadingHTTPServer(("127.0.0.1", args.port), None)
    scheme = "http"
    if args.cert:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(args.cert, args.key)
        server.socket = context.wrap_socket(server.socket, server_side=True)
        scheme = "https"
    base_url = "%s://127.0.0.1:%d/" % (scheme, server.server_address[1])
    server.RequestHandlerClass = make_handler(platform, base_url, args.cut, args.no_length)
    print("listening " + base_url, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
