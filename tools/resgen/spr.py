"""/spr, /spr2, /spr3: the sprite chain. Records are s8 id, s32 BE size, sprite bytes; ids 0-19
in /spr, 20-39 in /spr2 and 40-62 in /spr3 (new Sprite(id) looks in "/spr" + (id / 20 + 1), but
the chain goes on to /spr3 after 39). Each file ends in a marker with no size: -2 opens /spr2, -3
opens /spr3, -1 ends the chain (66 entries, the loader reads at most 68)."""
import os
import struct

import art
import packfile

FILES = [('spr', range(0, 20), -2), ('spr2', range(20, 40), -3), ('spr3', range(40, 63), -1)]


def build(out_dir):
    for name, ids, marker in FILES:
        data = bytearray()
        for sid in ids:
            body = art.sprite(sid).to_bytes()
            data += struct.pack('>bi', sid, len(body)) + body
        data += struct.pack('>b', marker)
        packfile.write(os.path.join(out_dir, name), bytes(data))
