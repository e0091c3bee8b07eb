"""/S.bs (backdrop), /H.bs (dialog portrait) and the tile sets the level files name."""
import os

import art
import packfile


def build(out_dir):
    packfile.write(os.path.join(out_dir, 'S.bs'), art.backdrop().to_bytes())
    packfile.write(os.path.join(out_dir, 'H.bs'), art.portrait().to_bytes())
    for name in art.TILESETS:
        packfile.write(os.path.join(out_dir, name), art.tileset(name).to_bytes())
