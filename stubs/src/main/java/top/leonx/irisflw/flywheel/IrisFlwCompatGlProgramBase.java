/* Stand-in for Iris-Flywheel's compiled program: a record of what was built. */
package top.leonx.irisflw.flywheel;

public record IrisFlwCompatGlProgramBase(String built) {}
