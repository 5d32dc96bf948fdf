/*
 * Reads the record components of a packet class once, keeping their accessors, the position of the
 * boolean enforcesSecureChat component and the matching public constructor. rewrite then reads
 * every component from a packet and passes the values to that constructor, with only the
 * secure-chat value replaced. Objects of other types, and packets whose flag is already true, come
 * back as the same object.
 */
package io.github.quaranex.nochatpopup;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;

/**
 * Rebuilds the login packet with enforcesSecureChat set to true, copying every other component unchanged.
 */
final class JoinPacketRewriter {

    private final Class<?> packetType;
    private final Constructor<?> constructor;
    private final Method[] accessors;
    private final int secureChatIndex;

    JoinPacketRewriter(Class<?> packetType) throws ReflectiveOperationException {
        this.packetType = packetType;

        RecordComponent[] components = packetType.getRecordComponents();
        // getRecordComponents gives null for a non-record class, and without components there is
        // no constructor signature to look up.
        if (components == null) {
            throw new NoSuchMethodException("The join packet is no longer a record");
        }

        Class<?>[] parameters = new Class<?>[components.length];
        accessors = new Method[components.length];
        int foundSecureChat = -1;
        for (int index = 0; index < components.length; index++) {
            parameters[index] = components[index].getType();
            accessors[index] = components[index].getAccessor();
            // Both the name and the boolean type must match, so the cast to boolean in rewrite
            // cannot fail.
            if (components[index].getName().equals("enforcesSecureChat")
                    && parameters[index] == boolean.class) {
                foundSecureChat = index;
            }
        }

        if (foundSecureChat < 0) {
            throw new NoSuchMethodException("The join packet has no boolean enforcesSecureChat component");
        }

        secureChatIndex = foundSecureChat;
        // Component types in declaration order select the canonical constructor; getConstructor
        // finds public constructors only, so a missing one fails here instead of on each packet.
        constructor = packetType.getConstructor(parameters);
    }

    Object rewrite(Object packet) throws ReflectiveOperationException {
        if (!packetType.isInstance(packet)) {
            return packet;
        }

        if ((boolean) accessors[secureChatIndex].invoke(packet)) {
            return packet;
        }

        Object[] arguments = new Object[accessors.length];
        for (int index = 0; index < accessors.length; index++) {
            // Every other component is passed exactly as its accessor returned it, so the new
            // packet shares those values with the old one.
            arguments[index] = index == secureChatIndex
                    ? Boolean.TRUE
                    : accessors[index].invoke(packet);
        }
        return constructor.newInstance(arguments);
    }
}
