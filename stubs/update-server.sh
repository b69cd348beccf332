#!/usr/bin/env bash
# Stand-in for the game's update server: zips the sample package in stubs/Geister into
# stubs/www/Data/Game/Geister.zip and serves stubs/www on 127.0.0.1, port 8000 unless one is given.
set -e
cd "$(dirname "$0")"
mkdir -p www/Data/Game
rm -f www/Data/Game/Geister.zip
(cd Geister && python3 -m zipfile -c ../www/Data/Game/Geister.zip *)
exec python3 -m http.server --bind 127.0.0.1 --directory www "${1:-8000}"
