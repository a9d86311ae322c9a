/**
 * Exports only the ru.ixleria.clscrfl package, which holds Clscrfl and its nested types.
 */
module ru.ixleria.clscrfl {
	
	exports ru.ixleria.clscrfl;	

}
