// Copies vec0.so from the sqlite-vec npm package npm installed for this machine (x64 or arm64
// Linux) to libraries/sqlite-vec/<dir>/vec0.so, the directory ConfigLoader.findVecExtensionPath
// probes: vec-linux on x86_64, vec-linux-arm64 on aarch64.
const fs = require("fs");
const path = require("path");

const root = path.resolve(__dirname, "..");
const targets = {
  x64: { pkg: "sqlite-vec-linux-x64", dir: "vec-linux" },
  arm64: { pkg: "sqlite-vec-linux-arm64", dir: "vec-linux-arm64" },
};
const target = process.platform === "linux" ? targets[process.arch] : undefined;
if (!target) {
  console.error(`sqlite-vec: no npm package for ${process.platform}/${process.arch}; vector search stays off`);
  process.exit(0);
}
const source = path.join(root, "node_modules", target.pkg, "vec0.so");
if (!fs.existsSync(source)) {
  console.error(`sqlite-vec: ${source} is missing; run npm install`);
  process.exit(1);
}
const destDir = path.join(root, "libraries", "sqlite-vec", target.dir);
fs.mkdirSync(destDir, { recursive: true });
fs.copyFileSync(source, path.join(destDir, "vec0.so"));
console.log(`sqlite-vec: installed ${path.join(destDir, "vec0.so")}`);
