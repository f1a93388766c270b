/*
 * Holds two two-dimensional float grids together with their sampling steps and latitude/longitude
 * bounds, built only by the native loadFromFile.
 */
package it.brinotor.weather;

public class GribData
{
    public float sample_step_x;
    public float sample_step_y;
    public float latitude_start;
    public float longitude_start;
    public float latitude_end;
    public float longitude_end;
    public float [][] udata;
    public float [][] vdata;
    
    private GribData()
    {}
    
    public static native GribData loadFromFile(String path);
    
}
