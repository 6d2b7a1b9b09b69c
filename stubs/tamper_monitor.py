#!/usr/bin/env python3
"""Stand-in for the tamper monitor (TM, Mini TM, Mini TM II): not the device, only its serial protocol.

It opens a pseudo-terminal, links its slave side to --link (a name that jssc lists, such as
/dev/ttyUSB9) and answers each command line with one line ending in \\r\\n, from the records that
--records gives it: a CSV file, one record a line, number,type,temperature,yy,MM,dd,HH,mm,ss
(type 1 arms a session, 2 ends it). Every command and what it did is printed on standard output.
"""
import argparse
import csv
import os
import pty
import signal
import sys
import tty

LAST_RECORD = 6143      # memory runs from record 0 to 6143, then 0 again
EMPTY_ENTRY = 65535     # a pointer-table entry with no session: past the memory's end
NO_RECORD = "=NR"       # the reply for a record number that holds nothing


def main():
    parser = argparse.ArgumentParser(description=__doc__)
    parser.add_argument("--link", required=True)
    parser.add_argument("--records", required=True)
    parser.add_argument("--model", choices=["TM", "MTM", "MTM2"], default="TM")
    parser.add_argument("--serial", default="1234")
    parser.add_argument("--firmware", default="4.10")
    parser.add_argument("--oldest", type=int, default=0)
    args = parser.parse_args()

    with open(args.records, newline="") as f:
        rows = [[field.strip() for field in row] for row in csv.reader(f) if row]
    memory = {int(row[0]): row for row in rows}
    sessions = [int(row[0]) for row in rows if row[1] == "1"]
    table = [EMPTY_ENTRY] * 16
    for i, start in enumerate(sessions[:16]):
        table[(args.oldest + i) % 16] = start

    master, slave = pty.openpty()
    tty.setraw(slave)   # raw, no echo; the slave stays open here so reads never see a hang-up
    if os.path.lexists(args.link):
        os.remove(args.link)
    os.symlink(os.ttyname(slave), args.link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    say("listening on %s (%s)" % (args.link, os.ttyname(slave)))

    cursor = sessions[0] if sessions else 0

    def record(number):
        if number not in memory:
            return NO_RECORD
        return "=DN," + ",".join(memory[number])

    buffer = b""
    try:
        while True:
            buffer += os.read(master, 1024)
            while b"\n" in buffer:
                line, buffer = buffer.split(b"\n", 1)
                command = line.decode("latin-1").strip()
                say("got " + command)
                reply = None
                if command == ":RS":
                    reply = "=RS," + args.serial
                elif command == ":RV":
                    reply = "=RV,%s,%s" % (args.model, args.firmware)
                elif command == ":RB":
                    reply = record(sessions[0]) if sessions else NO_RECORD
                    cursor = sessions[0] if sessions else cursor
                elif command == ":RN":
                    cursor = 0 if cursor >= LAST_RECORD else cursor + 1
                    reply = record(cursor)
                elif command.startswith(":RN") and command[3:].isdigit():
                    cursor = int(command[3:])
                    reply = record(cursor)
                elif command == ":CN":
                    reply = "=CN,%d,%d,%s" % (args.oldest, min(len(sessions), 16), ",".join(map(str, table)))
                elif command.startswith(":WT"):
                    say("clock set to " + command[3:])
                elif command in (":CM", ":CD"):
                    say("download flag cleared by " + command)
                else:
                    say("unknown command")
                if reply is not None:
                    os.write(master, (reply + "\r\n").encode("latin-1"))
                    say("sent " + reply)
    finally:
        if os.path.islink(args.link):
            os.remove(args.link)


def say(text):
    print(text, flush=True)


if __name__ == "__main__":
    main()
