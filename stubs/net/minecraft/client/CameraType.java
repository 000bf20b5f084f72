// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;
    /** isFirstPerson */
    public boolean m_90612_() { return this == FIRST_PERSON; }
}
