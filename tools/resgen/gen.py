"""Writes the game's resource files into src/main/resources/.
Run from anywhere: python3 tools/resgen/gen.py [out_dir]
Each module in MODULES has build(out_dir) and writes its own files; a new generator only adds its module
name to the list. check.py reads the files back."""
import importlib
import os
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', '..', 'src', 'main', 'resources')

MODULES = [
    'cm',        # /cm: strings, logo, sprites 20, 9, 28, menu table
    'spr',       # /spr, /spr2, /spr3: sprites 0-62
    'scenes',    # /S.bs, /H.bs, tile sets /C_1, /D_1, /CT_1, /J_1
    'sounds',    # /s0.wav .. /s19.wav
    'cm2',       # /cm2: fire patterns, paths, route scripts (from levels.py)
    'levels',    # /lv0 .. /lv8: the nine missions (levels/missions.py)
]


def main():
    out_dir = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else OUT)
    os.makedirs(out_dir, exist_ok=True)
    sys.path.insert(0, HERE)
    for name in MODULES:
        importlib.import_module(name).build(out_dir)
        print('built', name)


if __name__ == '__main__':
    main()
