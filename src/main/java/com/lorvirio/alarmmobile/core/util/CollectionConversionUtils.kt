package com.lorvirio.alarmmobile.core.util

object CollectionConversionUtils {

    /**
     * Convert a boolean array representing an index and selection to an Integer array of selected indices
     * Example,
     *
     * boolean[] booleanList = new boolean[]{true, false, true};
     * Integer[] result = booleanArrayToIntegerArray(booleanList);
     * result will be {0, 2}
     *
     * @param booleanList list of booleans representing indices and selection
     * @return array of Integer of selected indices (true - index).
     */
    @JvmStatic
    fun booleanArrayToIntegerArray(booleanList: BooleanArray): Array<Int> {
        val list = mutableListOf<Int>()

        booleanList.forEachIndexed { index, b ->
            if (b) {
                list.add(index)
            }
        }

        // Indices come out in ascending order, for example {false, true, true} gives {1, 2}. Empty
        // input gives an empty array.
        return list.toTypedArray()
    }

    /**
     * Converts a List of booleans to a BooleanArray
     * @param list the list of booleans to convert
     * @return the converted boolean array
     */
    @JvmStatic
    fun booleanListToBooleanArray(list: List<Boolean>): BooleanArray {
        return list.toBooleanArray()
    }

    /**
     * Convert an Integer array to a boolean array representing index and selection
     * Example,
     *
     * Integer[] integerList = new Integer[] {0, 2};
     * boolean[] result = integerArrayToBooleanArray(integerList, 3);
     * result will {true, false, true}
     *
     * @param arr array of Integer representing indices and selection
     * @param size the size for boolean array
     * @return boolean array using the size and index of the selection represented y Integer. When arr is null, an boolean array with default value of false is returned.
     */
    @JvmStatic
    fun integerArrayToBooleanArray(arr: Array<out Int>?, size: Int): BooleanArray {
        // A null array yields size false values, while a negative size throws
        // NegativeArraySizeException.
        if (arr == null) {
            return BooleanArray(size)
        }

        val array = BooleanArray(size)
        // Each index must lie in 0 until size or an ArrayIndexOutOfBoundsException is thrown; a
        // duplicate index just sets the same slot again.
        arr.forEach { i ->
            array[i] = true //set value at index in list to true
        }
        return array
    }


}
