package gaia.matisse.util;

/**
 * This class implements a quickSort algorithm. It gives the sorted indices of an arrayToSort
 */
public class QuickSort {
	private double[] arrayToSort;
	private int[] indices;


	/**
	 * Default constructor (empty). After calling this constructor, the user has to call the initValues method.
	 */
	public QuickSort() {}
	
	/**
	 * Constructor.
	 * @param array (double[]) the array to sort
	 */
	public QuickSort(double[] array) {
		initValues(array);
	}

	/**
	 * Initialize the arrays before sorting
	 * @param array (double[]) the array to sort
	 */
	public void initValues(double[] array) {
		// The sort works on a copy, so the caller's array is never reordered. indices starts as
		// the identity permutation.
		arrayToSort = new double[array.length];
		for (int i = 0; i < arrayToSort.length; i++) {
			arrayToSort[i] = array[i];
		}

		indices = new int[arrayToSort.length];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = i;
		}
	}

	/**
	 * Return the sorted indices of the arrayToSort.
	 * @return the sorted indices of the arrayToSort
	 */
	public int[] argSort() {
		// This returns the internal indices array itself, so changing it changes what sortArray
		// applies later.
		sort(0,arrayToSort.length-1);
		return indices;
	}
	
	/**
	 * Return the sorted arrayToSort sorted.
	 * @return the arrayToSort sorted
	 */
	public double[] sort() {
		sort(0,arrayToSort.length-1);
		return arrayToSort;
	}

	/**
	 * @param array the array to sort
	 * @return the array sorted with the argSort method
	 */
	public double[] sortArray(double[] array) {
		// Before initValues, indices is null and this throws. array must be no longer than the
		// sorted array. Before any sort, it returns a plain copy.
		double[] sortedArray= new double[array.length];
		
		//test if the array has been sorted before
		if ( indices.length != 0 ){ 
			for (int i = 0; i < array.length; i++) {
				sortedArray[i] = array[indices[i]];
			}
		}

		return sortedArray;
	}

	/**
	 * This method sort the arrayToSort.
	 * @param lowIndex (int) the low index 
	 * @param highIndex (int) the high index 
	 */
	private void sort(int lowIndex, int highIndex) {
        
        if(lowIndex >= highIndex) {
            return;
        }
 
        int p = partition(lowIndex, highIndex);
        // This is the Hoare scheme: j is a boundary and the pivot is not necessarily at j, so the
        // left part includes p.
        sort(lowIndex, p);
        sort(p + 1, highIndex);
    }
 
	/**
	 * This method partitions the arrayToSort.
	 * @param lowIdx (int) the low index 
	 * @param highIdx (int) the high index 
	 * @return the index of the partition boundary
	 */
    private int partition(int lowIdx, int highIdx) {
        
        // The median of three keeps already-sorted input from giving the worst-case split.
        int middle = (lowIdx + highIdx) / 2;
        double pivot = medianOfThree(arrayToSort[lowIdx], arrayToSort[middle], arrayToSort[highIdx]);
 
        int i = lowIdx - 1;
        int j = highIdx + 1;
        
        while(i<j) {
            i++;
            // The scans stop on values equal to the pivot, and the pivot value lies within the
            // range, so they never run past its ends. The sort is not stable.
            while(arrayToSort[i] < pivot) {
                i++;
            }
            j--;
            while(arrayToSort[j] > pivot) {
                j--;
            }
            
            if(i < j) {
                swap(i, j);
            }
        }
        return j;
    }
 
    /**
     * This method determine the median of three double values
     */
    private double medianOfThree(double a, double b, double c) {    
        double[] arrayOfThree = new double[3];
        arrayOfThree[0] = a;
        arrayOfThree[1]= b;
        arrayOfThree[2] = c;
        
        if(arrayOfThree[0] > arrayOfThree[1]) {
        	double temp = arrayOfThree[0];
            arrayOfThree[0] = arrayOfThree[1];
            arrayOfThree[1] = temp;
        }
        if(arrayOfThree[0] > arrayOfThree[2]) {
        	double temp = arrayOfThree[0];
            arrayOfThree[0] = arrayOfThree[2];
            arrayOfThree[2] = temp;
        }
        if(arrayOfThree[1] > arrayOfThree[2]) {
        	double temp = arrayOfThree[1];
            arrayOfThree[1] = arrayOfThree[2];
            arrayOfThree[2] = temp;
        }
        return arrayOfThree[1];
    }
 
    
    /**
     * This method swap two values in the arrays
     */
    private void swap(int i, int j) {        
    	double temp = arrayToSort[i];
    	int ind_temp = indices[i];
    	arrayToSort[i] = arrayToSort[j];
    	indices[i] = indices[j];
    	arrayToSort[j] = temp;
    	// indices moves with arrayToSort, so indices[k] stays the original position of
    	// arrayToSort[k].
    	indices[j] = ind_temp;
    }


}
