#!/usr/bin/env python3
"""Rebuilds the game's resource packs in src/main/resources from the readable sources in this folder.

Run: python3 src/main/packs/makepacks.py
Pack format (as GameCanvas.openPack reads it): u16 LE entry count, then count x u32 LE offsets counted
from the end of the header; an entry's size is the gap to the next offset, so the last offset is a
sentinel past the last entry (it is counted as an entry of size 0).
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "resources")


def pack_bytes(entries):
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    head = struct.pack("<H", len(offsets)) + b"".join(struct.pack("<I", o) for o in offsets)
    return head + b"".join(entries)


def write_pack(name, entries):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(pack_bytes(entries))


def write_file(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


if __name__ == "__main__":
    sys.path.insert(0, HERE)
    os.makedirs(OUT, exist_ok=True)
    for module in ("artpacks", "textpack", "soundpack"):
        if os.path.exists(os.path.join(HERE, module + ".py")):
            __import__(module).build()
