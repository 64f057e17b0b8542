/*
 * A Features subtype that also implements Serializable; Element.writeObject puts it on a field
 * before serialization.
 */
package kd.fi.cal.common.metadata;

import java.io.Serializable;

import kd.bos.entity.Features;

public class SerFeature extends Features implements Serializable{
    private static final long serialVersionUID = 22L;
}
