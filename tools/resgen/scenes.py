"""/S.bs (backdrop), /H.bs (dialog portrait), the tile sets the level files name, and the intro
movie /movie.3gp: a blank 3GPP file (a file type box and a movie header of length 0)."""
import os
import struct

import art
import packfile


def build(out_dir):
    packfile.write(os.path.join(out_dir, 'S.bs'), art.backdrop().to_bytes())
    packfile.write(os.path.join(out_dir, 'H.bs'), art.portrait().to_bytes())
    for name in art.TILESETS:
        packfile.write(os.path.join(out_dir, name), art.tileset(name).to_bytes())
    with open(os.path.join(out_dir, 'movie.3gp'), 'wb') as out:
        out.write(blank_movie())


def box(kind, payload):
    return struct.pack('>I', 8 + len(payload)) + kind + payload


def blank_movie():
    ftyp = box(b'ftyp', b'3gp4' + struct.pack('>I', 0) + b'3gp43gp5isom')
    # mvhd version 0: times 0, time scale 1000, duration 0, rate 1.0, volume 1.0, identity matrix
    matrix = struct.pack('>9I', 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    mvhd = box(b'mvhd', struct.pack('>IIIII', 0, 0, 0, 1000, 0) + struct.pack('>IH', 0x10000, 0x100)
               + bytes(10) + matrix + bytes(24) + struct.pack('>I', 1))
    return ftyp + box(b'moov', mvhd)
