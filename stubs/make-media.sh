#!/bin/bash
# Remakes the stand-in media in stubs/media (apt-get install -y ffmpeg): a plain solid-colour clip,
# 160x90, 30 s (long enough to resume from 10 s on), 5 fps, H.264 baseline + a silent mono AAC track, as
#   clip.mp4            progressive MP4 (moov first)
#   hls/master.m3u8     HLS master playlist -> hls/index.m3u8 (VOD, 6 MPEG-TS segments of 5 s)
#   poster.png          a one-colour placeholder poster
set -euo pipefail
out=${1:-$(dirname "$0")/media}
mkdir -p "$out/hls"; rm -f "$out"/hls/*
q=(-hide_banner -loglevel error -y)
V=(-f lavfi -i color=c=0x2050a0:s=160x90:r=5:d=30)
A=(-f lavfi -i anullsrc=channel_layout=mono:sample_rate=44100)
X264=(-c:v libx264 -profile:v baseline -level 3.0 -pix_fmt yuv420p -force_key_frames 'expr:gte(t,n_forced*1)' -bf 0)
AAC=(-c:a aac -b:a 32k -ac 1)
ffmpeg "${q[@]}" "${V[@]}" "${A[@]}" "${X264[@]}" "${AAC[@]}" -t 30 -shortest -movflags +faststart "$out/clip.mp4"
ffmpeg "${q[@]}" "${V[@]}" "${A[@]}" "${X264[@]}" "${AAC[@]}" -t 30 -shortest \
  -f hls -hls_time 5 -hls_list_size 0 -hls_playlist_type vod -hls_segment_filename "$out/hls/seg%d.ts" "$out/hls/index.m3u8"
printf '#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-STREAM-INF:BANDWIDTH=200000,RESOLUTION=160x90,CODECS="avc1.42c01e,mp4a.40.2"\nindex.m3u8\n' \
  > "$out/hls/master.m3u8"
ffmpeg "${q[@]}" -f lavfi -i color=c=0x2050a0:s=92x138 -frames:v 1 "$out/poster.png"
ls -l "$out" "$out/hls"
