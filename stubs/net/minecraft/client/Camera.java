// Stand-in for Minecraft: the camera at the camera entity's eyes, looking along its rotation.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Camera {
    private Entity entity() {
        return Minecraft.getInstance().getCameraEntity();
    }

    public Vec3 position() {
        // Always eyes at tick 1; Minecraft's camera interpolates and supports third person.
        return entity().getEyePosition(1.0f);
    }

    public Vector3f forwardVector() {
        Vec3 v = Entity.calculateViewVector(entity().getXRot(), entity().getYRot());
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }

    public Vector3f upVector() {
        Vec3 v = Entity.calculateViewVector(entity().getXRot() - 90.0f, entity().getYRot());
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }
}
