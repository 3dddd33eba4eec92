"""Builds /sound.dat: the ten sound effects GameCanvas.initSounds loads as "audio/midi" players.

Placeholders (the real sounds are missing art): entry i is a minimal valid standard MIDI file,
format 0, holding one note (pitch 60 + 2*i, a quarter note) and the end-of-track event.
Run through makepacks.py: python3 src/main/packs/makepacks.py
"""
import struct

from makepacks import write_pack


def midi_note(pitch):
    track = bytes([0x00, 0x90, pitch, 0x64,   # note on at once
                   0x60, 0x80, pitch, 0x40,   # note off after 96 ticks
                   0x00, 0xFF, 0x2F, 0x00])   # end of track
    head = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
    return head + b"MTrk" + struct.pack(">I", len(track)) + track


def build():
    write_pack("sound.dat", [midi_note(60 + 2 * i) for i in range(10)])


if __name__ == "__main__":
    build()
