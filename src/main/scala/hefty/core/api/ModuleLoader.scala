package hefty.core.api

/** Types shared by the module loader and the server launcher. */
object ModuleLoader:
  /** The modules that initialised, in load order, and one route provider for each. */
  final case class LoadResult(modules: List[HeftyModule], routeProviders: List[RouteProvider])
