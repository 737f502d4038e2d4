package unnamed

/** Entry point of the server: boots the actor system, wires the modules and binds HTTP. */
object Main:

  def main(args: Array[String]): Unit =
    ServerLauncher.start()

end Main
