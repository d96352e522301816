/*
 * Spanning tree settings that are also Serializable. The four timing and priority fields each
 * carry a range and a claim on enable being "true". The copy constructor copies all five immutable
 * values. The five-argument constructor takes them in the order enable, hello_time, max_age,
 * forward_delay, priority.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AClaim;
import com.lorsara.util.connect2.gson.metadata.ARange;

import java.io.Serializable;

public class SpanningTreeConfig extends ApiRequest implements Serializable {
    public SpanningTreeConfig() {}

    public SpanningTreeConfig(SpanningTreeConfig rhs) {
        this.enable = rhs.enable;
        this.hello_time = rhs.hello_time;
        this.max_age = rhs.max_age;
        this.forward_delay = rhs.forward_delay;
        this.priority = rhs.priority;
    }

    public SpanningTreeConfig(Boolean enable, Integer hello_time, Integer max_age, Integer forward_delay, Integer priority) {
        this.enable = enable;
        this.hello_time = hello_time;
        this.max_age = max_age;
        this.forward_delay = forward_delay;
        this.priority = priority;
    }

    @AClaim(listensTo = "enable", matches = "true")
    @ARange(min = 1, max = 10)
    public Integer hello_time = null;
    @AClaim(listensTo = "enable", matches = "true")
    @ARange(min = 6, max = 40)
    public Integer max_age = null;
    @AClaim(listensTo = "enable", matches = "true")
    @ARange(min = 4, max = 30)
    public Integer forward_delay = null;
    /**
     * 0 to 65535 is the full unsigned 16-bit span.
     */
    @AClaim(listensTo = "enable", matches = "true")
    @ARange(min = 0, max = 65535)
    public Integer priority = null;
    public Boolean enable = null;
}
