/*
 * Serializable holder of a single integer position id.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;

public class AddCartModel implements Serializable {

    public int positionId;

}
