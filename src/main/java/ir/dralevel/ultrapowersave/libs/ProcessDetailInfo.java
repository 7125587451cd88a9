/*
 * Holds one package name, fixed at construction; CommonLibrary builds these and kills by them.
 */
package ir.dralevel.ultrapowersave.libs;

/**
 * One running app process, known by the package it runs.
 */
public class ProcessDetailInfo {
	private final String packageName;

	public ProcessDetailInfo(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}
}
