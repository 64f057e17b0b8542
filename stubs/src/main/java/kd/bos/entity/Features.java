// Stand-in for the platform class kd.bos.entity.Features: the feature switches of a designer field.
package kd.bos.entity;

import java.io.Serializable;

public class Features implements Serializable {
    private static final long serialVersionUID = 1L;
}
