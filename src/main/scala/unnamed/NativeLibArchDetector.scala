/*
 * Explains why a native library failed to load: it finds the file, reads up to 4096 header bytes
 * and matches magic numbers for 64-bit Mach-O, universal Mach-O, ELF and PE to learn the CPU
 * architectures. diagnoseLoadFailure picks candidate paths from the OS name and passes the first
 * existing file's header to detectFormat. It then compares the result with the JVM architecture
 * through archFromName, which folds spellings such as aarch64 and arm64 into one name. The message
 * is logged at debug level and returned, and no state is kept between calls.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import java.nio.file.{Files, Path, Paths}
import scala.util.Using

object NativeLibArchDetector extends LazyLogging:

  /**
   * Result of detectFormat; Unrecognized covers both unknown magic and a known format whose CPU is
   * not listed.
   */
  sealed trait Detection

  object Detection:
    // format is "Mach-O", "ELF" or "PE"; arch e.g. "arm64", "x86_64", "x86", "arm"
    final case class Single(format: String, arch: String) extends Detection
    final case class Universal(arches: List[String]) extends Detection
    case object Unrecognized extends Detection

  // ── Magic Numbers & Constants ──────────────────────────────────────────────

  // Mach-O 64-bit / Universal
  private val MachO64Magic   = 0xfeedfacf // 64-bit, read little-endian
  private val FatMagic       = 0xcafebabe // Universal, read big-endian
  private val CpuArm64       = 0x0100000c
  private val CpuX86_64      = 0x01000007

  // ELF
  private val EmX86_64       = 62
  private val EmAarch64      = 183
  private val EmArm          = 40
  private val Em386          = 3

  // PE
  private val MachineAmd64   = 0x8664
  private val MachineArm64   = 0xaa64

  private val FatArchEntrySz = 20 // Full fat_arch struct (20 bytes per arch)
  /**
   * The PE signature is found only if the offset stored at 0x3C points inside this window.
   */
  private val HeaderReadSize = 4096

  // ── Platform Getters ───────────────────────────────────────────────────────

  def osName: String = System.getProperty("os.name", "")
  def osArch: String = System.getProperty("os.arch", "")

  // ── Detection Logic ────────────────────────────────────────────────────────

  /**
   * Identifies the binary format and CPU architectures from the first bytes of a file.
   * Compatible with macOS (Mach-O), Linux (ELF), and Windows (PE).
   */
  private inline def detectFormat(header: Array[Byte]): Detection =
    // 1. Check Mach-O (macOS)
    if header.length >= 8 && readLe32(header, 0) == MachO64Magic then
      // The second word is cputype, also little-endian; a matching magic with any other CPU still
      // gives Unrecognized.
      readLe32(header, 4) match
        case a if CpuArm64  == a => Detection.Single("Mach-O", "arm64")
        case a if CpuX86_64 == a => Detection.Single("Mach-O", "x86_64")
        case _                   => Detection.Unrecognized

    // 2. Check Universal (macOS)
    else if header.length >= 8 && readBe32(header, 0) == FatMagic then
      // Caps the count taken from the file so a bogus value cannot build a huge range, e.g. a
      // 4096-byte header gives 4088/20+1 = 205; a negative count gives an empty range and so
      // Unrecognized.
      val maxArches = (header.length - 8) / FatArchEntrySz + 1
      val nArches = math.min(readBe32(header, 4), maxArches)
      val arches =
        (0 until nArches)
          .map(i => 8 + i * FatArchEntrySz)
          .takeWhile(o => o + 4 <= header.length)
          .flatMap: o =>
              // cputype is the first field of each fat_arch entry; slices other than arm64 and
              // x86_64 are dropped.
              readBe32(header, o) match
                case c if c == CpuArm64  => Some("arm64")
                case c if c == CpuX86_64 => Some("x86_64")
                case _                   => None
          .toList
      if arches.nonEmpty then Detection.Universal(arches) else Detection.Unrecognized

    // 3. Check ELF (Linux)
    else if header.length >= 20 &&
            header(0) == 0x7f           &&
            header(1) == 'E'.toByte   &&
            header(2) == 'L'.toByte   &&
            header(3) == 'F'.toByte then
        // Example: bytes 0x3e 0x00 at offsets 18 and 19 read as 62, so x86_64.
        val machine = readLe16(header, 18) // e_machine is at offset 18
        machine match 
          case a if EmX86_64  == a => Detection.Single("ELF", "x86_64")
          // Reports "aarch64" where Mach-O reports "arm64"; archFromName treats them as the same.
          case a if EmAarch64 == a => Detection.Single("ELF", "aarch64")
          case a if EmArm     == a => Detection.Single("ELF", "arm")
          case a if Em386     == a => Detection.Single("ELF", "x86")
          case _                   => Detection.Unrecognized

    // 4. Check PE (Windows)
    else if header.length >= 64 && 
            header(0)    == 'M'.toByte &&
            header(1)    == 'Z'.toByte then
        val peOffset = readLe32(header, 60) // PE header offset is at 0x3C
        // The offset must leave room for the signature and the machine field
        if peOffset < 0 || peOffset > header.length - 6 || 
          header(peOffset)   != 'P'.toByte || header(peOffset+1) != 'E'.toByte ||
          header(peOffset+2) != 0.toByte || header(peOffset+3) != 0.toByte then 
          Detection.Unrecognized
        else
          val machine = readLe16(header, peOffset + 4) // Machine is at offset 4 of PE header
          machine match 
            case a if MachineAmd64 == a => Detection.Single("PE", "x86_64")
            case a if MachineArm64 == a => Detection.Single("PE", "aarch64")
            case _ => Detection.Unrecognized

    else
        Detection.Unrecognized

  // ── Diagnostic Reporting ───────────────────────────────────────────────────

  private def archFromName(s: String): Option[String] =
    // "x86_64" also contains "x86", so the 64-bit case must come first; for example "amd64" gives
    // x86_64 and "armv7l" gives arm.
    s.toLowerCase(java.util.Locale.ROOT) match
      case s if s.contains("aarch64") || s.contains("arm64")                 => Some("arm64")
      case s if s.contains("x86_64") || s.contains("amd64") || s.contains("x64") => Some("x86_64")
      case s if s.contains("x86")                                            => Some("x86")
      case s if s == "arm" || s.startsWith("armv")                           => Some("arm")
      case _                                                                 => None

  def diagnoseLoadFailure(requestedPath: String, systemName: String, jvmArch: String): String =
    // Unknown names fall back to the lowercased raw string, e.g. "ppc64le", which then never
    // matches a detected arch.
    val jvmCanon = archFromName(jvmArch).getOrElse(jvmArch.toLowerCase(java.util.Locale.ROOT))
    val lowerOs = systemName.toLowerCase(java.util.Locale.ROOT)
    // Chosen by substring: "Mac OS X" gives .dylib, "Windows 10" gives .dll, and anything else,
    // including an empty name, gives .so.
    val expectedExt = if lowerOs.contains("mac") then ".dylib"
    else if lowerOs.contains("win") then ".dll"
    else ".so"
    val candidates: List[String] =
      // Example on Linux: "/opt/vec0" tries "/opt/vec0" and then "/opt/vec0.so", and the first one
      // that exists is diagnosed.
      if requestedPath.endsWith(expectedExt) then List(requestedPath)
      else List(requestedPath, requestedPath + expectedExt)
    // Paths.get throws on a malformed path string, so the Try makes such candidates count as
    // missing.
    val existing = candidates.flatMap(p => scala.util.Try(Paths.get(p)).toOption.filter(p => Files.exists(p))).headOption
    val msg = existing match
    case None =>
      s"extension file not found (tried ${candidates.mkString(", ")}) — the sqlite-vec binary is missing; " +
      s"reinstall Hefty or point hefty.data.vec-extension-path at an existing file"
    case Some(path) =>
      // readNBytes returns fewer bytes for a short file, which detectFormat's length guards
      // handle; I/O errors become the Failure message, and Using closes the stream.
      scala.util.Try(detectFormat(Using.resource(Files.newInputStream(path))(_.readNBytes(HeaderReadSize)))) match
        case scala.util.Failure(e) =>
          s"could not read '${path}' to determine its architecture: ${e.getMessage}"
        case scala.util.Success(Detection.Unrecognized) =>
          s"the file at '${path}' is not a recognizable native library (expected Mach-O, ELF or PE) — " +
          s"possibly a corrupt or truncated download; reinstall sqlite-vec"
        case scala.util.Success(fmt) =>
          val arches = fmt match
            case Detection.Single(_, arch) => List(arch)
            case Detection.Universal(arches) => arches
            case Detection.Unrecognized => Nil
          // If either side maps to None, nothing matches; a universal file with arm64 and x86_64
          // under an amd64 JVM matches on x86_64.
          val matchesJvm = arches.exists { a =>
            val jvmNormalized = archFromName(jvmCanon)
            archFromName(a).exists(jvmNormalized.contains)
          }
          if matchesJvm then
            s"the extension at '${path}' is ${describeFormat(fmt)}, which matches this JVM ($jvmCanon) — " +
            s"the load failure is not an architecture mismatch"
          else
            val platform =
              // Suggested build depends only on OS and jvmCanon: on mac or Linux any arch other
              // than arm64 names x86_64, and Windows always names x86_64.
              if lowerOs.contains("mac") then
                if jvmCanon == "arm64" then "mac arm64 (Apple Silicon)" else "mac x86_64 (Intel)"
              else if lowerOs.contains("win") then "windows x86_64"
              else if jvmCanon == "arm64" then "linux arm64" else "linux x86_64"
            s"sqlite-vec extension is ${describeFormat(fmt)} but this JVM is $jvmCanon — " +
            s"wrong-architecture install or bundle; reinstall the matching $platform build"
    logger.debug(s"Native-lib arch diagnosis for failed load of '$requestedPath': $msg")
    msg

  /**
   * For example, Single("ELF", "x86_64") gives "ELF x86_64".
   */
  private def describeFormat(a: Detection): String = a match
    case Detection.Single(f, arch) => s"$f $arch"
    case Detection.Universal(arches) => s"universal Mach-O (${arches.mkString(", ")})"
    case Detection.Unrecognized => "an unrecognized binary format"

  // ── Byte Helpers ───────────────────────────────────────────────────────────

  private def readLe16(bs: Array[Byte], i: Int): Int =
    (bs(i) & 0xff) | ((bs(i+1) & 0xff) << 8)

  /**
   * Masking each byte with 0xff stops sign extension, and the top byte shifted by 24 can make the
   * result negative, matching constants such as 0xfeedfacf, which are negative Int literals.
   */
  private def readLe32(bs: Array[Byte], i: Int): Int =
    (bs(i) & 0xff) | ((bs(i+1) & 0xff) << 8) | ((bs(i+2) & 0xff) << 16) | ((bs(i+3) & 0xff) << 24)

  /**
   * Big-endian counterpart for the fat header: bytes ca fe ba be give FatMagic.
   */
  private def readBe32(bs: Array[Byte], i: Int): Int =
    ((bs(i) & 0xff) << 24) | ((bs(i+1) & 0xff) << 16) | ((bs(i+2) & 0xff) << 8) | (bs(i+3) & 0xff)
