#!/usr/bin/env python3
"""Lays the main sources that the build compiles into a folder of links, leaving out the files named.

Usage: stage-sources.py SRC OUT [LEFT-OUT ...]
LEFT-OUT paths are relative to SRC; pom.xml lists them (README, "Left out of the build", says why).
"""
import os
import shutil
import sys

src, out, left_out = sys.argv[1], sys.argv[2], {p.strip() for p in sys.argv[3:] if p.strip()}
missing = sorted(p for p in left_out if not os.path.exists(os.path.join(src, p)))
if missing:
    sys.exit("stage-sources: left-out files that don't exist: " + ", ".join(missing))
shutil.rmtree(out, ignore_errors=True)
for root, _, files in os.walk(src):
    for name in files:
        rel = os.path.relpath(os.path.join(root, name), src)
        if rel in left_out:
            continue
        os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
        os.symlink(os.path.abspath(os.path.join(root, name)), os.path.join(out, rel))
