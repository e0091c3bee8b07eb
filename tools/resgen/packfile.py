"""Writes a resource file as the game's openCompressedResource reads it: a 4-byte big-endian
length, then an LZMA "alone" stream whose header carries the real uncompressed size."""
import lzma
import struct


def pack(data):
    stream = bytearray(lzma.compress(bytes(data), format=lzma.FORMAT_ALONE))
    # liblzma writes "size unknown" (eight 0xFF bytes); the decoder needs the size itself.
    stream[5:13] = struct.pack('<Q', len(data))
    return struct.pack('>I', len(stream)) + bytes(stream)


def write(path, data):
    with open(path, 'wb') as out:
        out.write(pack(data))
