"""/s0.wav .. /s19.wav for the sound manager: silent 8 kHz 8-bit mono PCM, 0.1 s each. Plain
files, not packed."""
import os
import struct

COUNT = 20
RATE = 8000
SAMPLES = RATE // 10


def wav(samples):
    data = bytes([0x80]) * samples                         # 8-bit PCM silence
    fmt = struct.pack('<HHIIHH', 1, 1, RATE, RATE, 1, 8)   # PCM, mono, rate, bytes/s, align, bits
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data
    return b'RIFF' + struct.pack('<I', len(body)) + body


def build(out_dir):
    for i in range(COUNT):
        with open(os.path.join(out_dir, 's%d.wav' % i), 'wb') as out:
            out.write(wav(SAMPLES))
