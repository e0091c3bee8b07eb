"""/cm, the boot file (read in screen state 17): string table, splash logo (command 1), sprites 20
(font), 9 (bullets, small effects) and 28 (effects, pickups), then command -1 with the menu table."""
import os
import struct

import art
import packfile

HERE = os.path.dirname(os.path.abspath(__file__))
COUNT = 257          # read as a little-endian short; 0x0101 reads the same either way


def read_strings(path=os.path.join(HERE, 'strings.txt')):
    """{id: text} from 'id text' lines."""
    strings = {}
    for line in open(path, encoding='utf-8'):
        line = line.rstrip('\r\n')
        if not line.strip() or line.startswith('#'):
            continue
        num, _, text = line.partition(' ')
        sid = int(num)
        assert 0 <= sid < COUNT - 1 and sid not in strings, 'bad or repeated string id %d' % sid
        assert all(' ' <= c <= '~' for c in text), 'string %d: character without a glyph' % sid
        strings[sid] = text
    return strings


def string_table(strings):
    """readStrings stores file entry i at index i for i <= 226 and at i - 1 after that (entry 226
    is overwritten, the last index stays null), so id n >= 226 goes to file position n + 1."""
    entries = [''] * COUNT
    for sid, text in strings.items():
        entries[sid if sid < 226 else sid + 1] = text
    out = bytearray(struct.pack('<H', COUNT))
    for text in entries:
        data = text.encode('ascii')
        out += struct.pack('>H', len(data)) + data      # DataInputStream.readUTF
    return bytes(out)


def read_menu(path=os.path.join(HERE, 'menu.txt')):
    """Rows of 7 fields from menu.txt (entry number, then the 7 bytes; the rest is comment)."""
    rows = []
    for line in open(path, encoding='utf-8'):
        if not line.strip() or line.startswith('#'):
            continue
        fields = [int(f) for f in line.split()[:7]]
        assert fields[0] == len(rows), 'menu entries must be numbered 0, 1, 2, ...'
        label, left, right, kind, arg, choice = fields[1:]
        rows.append(bytes([label, 0, left, right, kind, arg, choice]))
    return rows


def menu_table(rows):
    return struct.pack('>H', len(rows)) + b''.join(rows)


def command(cmd, data):
    return struct.pack('>bi', cmd, len(data)) + data


def build(out_dir):
    data = string_table(read_strings())
    data += command(1, art.logo().to_bytes())
    for sid in (20, 9, 28):
        data += command(sid, art.sprite(sid).to_bytes())
    data += struct.pack('>b', -1) + menu_table(read_menu())
    packfile.write(os.path.join(out_dir, 'cm'), data)
