// Stand-in for Minecraft (Blaze3D) (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
}
