/**
 * Application module; the Swing window needs java.desktop and the reader calls come from
 * ru.ixleria.clscrfl.
 */
module ru.ixleria.CLESCAR {
	
	requires java.desktop;
	requires ru.ixleria.clscrfl;
	requires jdk.hotspot.agent;
}
