/*
 * Keeps fit results by spectrum id in insertion order and renders them as a tab-separated table
 * giving value and error for each parameter, then the iteration count.
 */
package gaia.matisse.struct;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class FinalApsSet extends LinkedHashMap<Integer, FinalAps> {

	private static final long serialVersionUID = 1L;

	public String toString(){
		String msg = "\nid \t";
		for(ThetaType t : ThetaType.values()){
			msg = msg.concat(t.getLabel()).concat("\t\t error \t\t");
		}
		msg = msg.concat("iterations\n\n");
		Iterator<Integer> it = keySet().iterator();
		int id, iterations;
		StellarParametersSet param;
		ThetaType t;
		while (it.hasNext()){
			id = it.next();
			param = get(id).getSpectralParameters();
			iterations = get(id).getNumIter();
			msg = msg.concat(String.valueOf(id)).concat("\t");
			// Row cells follow the parameter set's own keys, while the header follows
			// ThetaType.values(). The columns line up only when both list the same types in the
			// same order.
			Iterator<ThetaType> it2 = param.getKeys().iterator();
			while(it2.hasNext()){
				t = it2.next();
				msg = msg.concat(String.valueOf(param.get(t).getTheta())).concat("\t");
				msg = msg.concat(String.valueOf(param.get(t).getThetaError())).concat("\t");
			}
			
			msg = msg.concat(String.valueOf(iterations)).concat("\n");

		}
		return msg;
	}

}
