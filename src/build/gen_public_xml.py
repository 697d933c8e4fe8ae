#!/usr/bin/env python3
"""Pins every resource the build defines to the id of the committed R.java (aapt 1 public.xml).

usage: gen_public_xml.py <committed R.java> <resources.ap_ of a first aapt pass> > public.xml
Resources R.java lacks are listed on stderr (aapt gives them free ids); so are R.java entries
that res/ does not define (they are not pinned)."""
import re, subprocess, sys

committed = {}
cls = None
for line in open(sys.argv[1], encoding='utf-8'):
    m = re.search(r'public static final class (\w+)', line)
    if m:
        cls = m.group(1)
        continue
    m = re.search(r'public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]{8})', line)
    if m and cls != 'styleable':
        committed[(cls, m.group(1))] = int(m.group(2), 16)

dump = subprocess.run(['aapt', 'dump', 'resources', sys.argv[2]], check=True,
                      capture_output=True, text=True).stdout
defined = {}
for m in re.finditer(r'^\s*spec resource 0x[0-9a-f]{8} [\w.]+:(\w+)/(\S+):', dump, re.M):
    defined[(m.group(1), m.group(2).replace('.', '_'))] = m.group(2)

pins = sorted((rid, t, defined[(t, n)]) for (t, n), rid in committed.items() if (t, n) in defined)
for k in sorted(set(defined) - set(committed)):
    print('not in committed R: %s/%s' % (k[0], defined[k]), file=sys.stderr)
for k in sorted(set(committed) - set(defined)):
    print('not defined: %s/%s' % k, file=sys.stderr)
out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
out += ['    <item type="id" name="%s" />' % n for rid, t, n in pins if t == 'id']
out += ['    <public type="%s" name="%s" id="0x%08x" />' % (t, n, rid) for rid, t, n in pins]
out.append('</resources>')
print('\n'.join(out))
