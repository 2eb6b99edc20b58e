package unnamed;

/** One entry of the camera's and the template screen's filter strips. */
public class FilterItem {

    public int id;
    public String name;

    public FilterItem(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
