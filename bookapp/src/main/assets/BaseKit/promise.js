// Promise for script contexts that lack one (BKScriptRuntime evaluates this before its scripts).
if (typeof Promise === "undefined") {
    var Promise = function(executor) {
        var self = this, handlers = [];
        self.state = "pending"; self.value = undefined;
        function settle(state, value) {
            if (self.state !== "pending") return;
            if (state === "fulfilled" && value && typeof value.then === "function") {
                value.then(function(v) { settle("fulfilled", v); }, function(e) { settle("rejected", e); });
                return;
            }
            self.state = state; self.value = value;
            var list = handlers; handlers = [];
            for (var i = 0; i < list.length; i++) run(list[i]);
        }
        function run(h) {
            timeout(0, function() {
                var cb = self.state === "fulfilled" ? h.onFulfilled : h.onRejected;
                if (typeof cb !== "function") { (self.state === "fulfilled" ? h.resolve : h.reject)(self.value); return; }
                try { h.resolve(cb(self.value)); } catch (e) { h.reject(e); }
            });
        }
        self.then = function(onFulfilled, onRejected) {
            return new Promise(function(resolve, reject) {
                var h = { onFulfilled: onFulfilled, onRejected: onRejected, resolve: resolve, reject: reject };
                if (self.state === "pending") handlers.push(h); else run(h);
            });
        };
        self["catch"] = function(onRejected) { return self.then(null, onRejected); };
        try { executor(function(v) { settle("fulfilled", v); }, function(e) { settle("rejected", e); }); }
        catch (e) { settle("rejected", e); }
    };
    Promise.resolve = function(v) { return new Promise(function(resolve) { resolve(v); }); };
    Promise.reject = function(e) { return new Promise(function(resolve, reject) { reject(e); }); };
    Promise.all = function(list) {
        return new Promise(function(resolve, reject) {
            var results = [], left = list.length;
            if (left === 0) { resolve(results); return; }
            list.forEach(function(p, i) {
                Promise.resolve(p).then(function(v) { results[i] = v; if (--left === 0) resolve(results); }, reject);
            });
        });
    };
}
