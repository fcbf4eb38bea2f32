#!/usr/bin/env python3
"""Writes an R.java for an Android library from the R.txt in its AAR.

Gradle gives each library's R its final ids when an app is built; Maven has no such step, and the
R.txt in an AAR holds 0x0 for every id, which View.setTag(key, ...) refuses. Each resource gets a
unique id here instead: 0xPPTTEEEE with PP the package byte given, TT the type and EEEE the entry.
Usage: library_r.py R.txt java.package package-byte out-dir
"""
import collections, os, sys

r_txt, package, package_byte, out_dir = sys.argv[1], sys.argv[2], int(sys.argv[3], 0), sys.argv[4]
types = collections.OrderedDict()
with open(r_txt) as lines:
    for line in lines:
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        kind, res_type, name, value = parts
        entries = types.setdefault(res_type, [])
        if kind == "int[]":
            entries.append(f"public static int[] {name} = new int[] {value.strip()};")
        elif res_type == "styleable":
            entries.append(f"public static int {name} = {value.strip()};")
        else:
            type_id = list(types).index(res_type) + 1
            entry_id = sum(1 for e in entries if "int[]" not in e) + 1
            entries.append(f"public static int {name} = 0x{package_byte:02x}{type_id:02x}{entry_id:04x};")

folder = os.path.join(out_dir, *package.split("."))
os.makedirs(folder, exist_ok=True)
with open(os.path.join(folder, "R.java"), "w") as out:
    out.write(f"package {package};\n\npublic final class R {{\n")
    for res_type, entries in types.items():
        out.write(f"  public static final class {res_type} {{\n")
        out.writelines(f"    {entry}\n" for entry in entries)
        out.write("  }\n")
    out.write("}\n")
