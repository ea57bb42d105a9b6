#!/usr/bin/env python3
"""Stand-in for the station controller (换热站控制器替身) on the slave's serial port.

It opens a pty, links the pty's device at LINK (the slave's commPort) and answers
the controller frames: 0x7E | LEN (2 bytes, big-endian: bytes of CMD+DATA) | CMD |
DATA | CRC (2 bytes, big-endian, CRC-16 x16+x12+x5+1 over all bytes before it).
  0x60 read run data   -> CMD 0x60, DATA = one record built from STATE
  0x70 set pump freqs  -> DATA little-endian 2-byte values (CtrlPlS1, CtrlPlS2[0..]),
                          kept in STATE; reply CMD 0x70 with empty DATA
STATE is a JSON file that a tester edits, read again at every request; its keys are
the RunDat names (see stubs/device.json). A frame with a bad CRC gets no answer.

usage: device.py LINK STATE
"""
import binascii, json, os, select, signal, struct, sys, tty

S1 = ["ErrCodeS1", "CtrlPlS1", "SbDlS1", "LlS1", "GsYlS1", "GsWdS1", "HsYlS1", "Sw"]
S2 = ["ErrCodeS2", "CtrlPlS2", "SbDlS2", "LlS2", "GsYlS2", "GsWdS2", "HsWdS2", "HsYlS2", "HsWdS1"]


def frame(cmd, data):
    body = bytes([0x7E]) + struct.pack(">HB", 1 + len(data), cmd) + data
    return body + struct.pack(">H", binascii.crc_hqx(body, 0))


def load(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def record(st):
    vals = [st.get(k, 0) for k in S1]
    for i in range(len(st["CtrlPlS2"])):
        vals += [st.get(k, [0] * (i + 1))[i] for k in S2]
    flags = st.get("BsBpqFlag", [0, 0])
    return b"".join(struct.pack(">H", v & 0xFFFF) for v in vals) + bytes(f & 0xFF for f in flags)


def set_pl(path, data):
    st = load(path)
    pl = [v for (v,) in struct.iter_unpack("<H", data)]
    st["CtrlPlS1"], st["CtrlPlS2"] = pl[0], pl[1:1 + len(st["CtrlPlS2"])]
    with open(path + ".tmp", "w", encoding="utf-8") as f:
        json.dump(st, f, ensure_ascii=False, indent=1)
    os.replace(path + ".tmp", path)


def answer(buf, state):
    """Takes whole frames from buf; returns (replies, rest of buf)."""
    out = b""
    while True:
        start = buf.find(b"\x7e")
        if start < 0:
            return out, b""
        buf = buf[start:]
        if len(buf) < 3:
            return out, buf
        (n,) = struct.unpack(">H", buf[1:3])
        if len(buf) < n + 5:
            return out, buf
        fr, buf = buf[:n + 5], buf[n + 5:]
        if binascii.crc_hqx(fr[:-2], 0) != struct.unpack(">H", fr[-2:])[0] or n < 1:
            buf = fr[1:] + buf  # not a frame here: look for the next 0x7E
            continue
        cmd, data = fr[3], fr[4:-2]
        if cmd == 0x60:
            out += frame(0x60, record(load(state)))
        elif cmd == 0x70:
            set_pl(state, data)
            out += frame(0x70, b"")


def main():
    link, state = sys.argv[1], sys.argv[2]
    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    print("controller stand-in on %s -> %s" % (link, os.ttyname(slave)), flush=True)
    buf = b""
    try:
        while True:
            select.select([master], [], [])
            buf += os.read(master, 4096)
            out, buf = answer(buf, state)
            if out:
                os.write(master, out)
    finally:
        os.remove(link)


if __name__ == "__main__":
    main()
